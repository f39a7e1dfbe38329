package my.traffic.turk.core.classes;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

public class MyFileWriterHelper {
	/* Creating/updating Log. Does not check if the File is existing or not */
	public static void writeLog(Context context, String fileName,
			String textToWrite) {
		// getExternalFilesDir returns null when external storage is unavailable; nothing is
		// written then.
		File external = context.getExternalFilesDir(null);
		if (external == null)
			return;
		File dir = new File(external.getAbsolutePath()
				+ "/log");
		dir.mkdirs();
		File file = new File(dir, fileName);

		try (FileOutputStream fileOutput = new FileOutputStream(file, true)) {
			// Append mode adds each new line to the end of the existing log; the stream is closed
			// even if write throws.
			OutputStreamWriter outputStreamWriter = new OutputStreamWriter(
					fileOutput);
			outputStreamWriter.write(textToWrite + "\n");
			outputStreamWriter.close();
		} catch (Exception e) {
			// getMessage() may be null, and Log.v can then throw.
			Log.v("File Write Exception", e.getMessage());
		}
	}

	/* Appends a line to the file, creating it if it does not exist */
	public static void writeToFile(Context context, String fileName,
			String textToWrite) {

		File file = new File(context.getExternalFilesDir(null), fileName);

		try (FileOutputStream fileOutput = new FileOutputStream(file, true)) {
			OutputStreamWriter outputStreamWriter = new OutputStreamWriter(
					fileOutput);
			outputStreamWriter.write(textToWrite + "\n");
			outputStreamWriter.close();
		} catch (Exception e) {
			Log.v("File Write Exception", e.getMessage());
		}
	}

	/*This method is used to write the Maneuver Count Summary Meta File Only if the file doesnot exist*/
	public static void writeManeuverCountMetaFile(Context context,
			String fileName, String textToWrite) {

		File file = new File(context.getExternalFilesDir(null), fileName);
		/*if file does not exist write to the file else skip*/
		if (!file.exists()) {
			try (FileOutputStream fileOutput = new FileOutputStream(file, true)) {
				OutputStreamWriter outputStreamWriter = new OutputStreamWriter(
						fileOutput);
				outputStreamWriter.write(textToWrite);
				outputStreamWriter.close();
			} catch (Exception e) {
				Log.v("File Write Exception", e.getMessage());
			}
		}
	}

	/* Writes the count of the maneuvers observed ot the file */
	public static void writeManeuverCountFile(Context context, String fileName,
			String textToWrite) {

		File file = new File(context.getExternalFilesDir(null), fileName);

		/*
		 * CHeck if the file already exists, if it does then appened elsw write
		 * the header before appending the text
		 */
		if (file.exists()) {
			try (FileOutputStream fileOutput = new FileOutputStream(file, true)) {
				OutputStreamWriter outputStreamWriter = new OutputStreamWriter(
						fileOutput);
				outputStreamWriter.write(textToWrite);
				outputStreamWriter.close();
			} catch (Exception e) {
				Log.v("File Write Exception", e.getMessage());
			}
		} else {
			/* Create a new file */
			try (FileOutputStream fileOutput = new FileOutputStream(file, false)) {
				OutputStreamWriter outputStreamWriter = new OutputStreamWriter(
						fileOutput);
				outputStreamWriter.write("Maneuver_ID,Timestamp\n");
				outputStreamWriter.write(textToWrite);
				outputStreamWriter.close();

			} catch (Exception e) {
				Log.v("File Write Exception", e.getMessage());
			}
		}
	}
}
