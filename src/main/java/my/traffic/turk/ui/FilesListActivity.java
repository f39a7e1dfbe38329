package my.traffic.turk.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockActivity;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import my.traffic.turk.R;

/**
 * Lists the count files (the .csv files ManeuverCountActivity writes to the external files
 * folder), newest first. Tapping one opens {@link DataVisualizerV1Activity} with its name.
 *
 */
public class FilesListActivity extends SherlockActivity {
	
	/** File names, in the order of the list rows */
	private ArrayList<String> fileNames = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_files_list);
		
		loadFileNames();
		Log.v("FilesListActivity:onCreate()", "Count files = " + fileNames.size());
		
		ListView filesListView = (ListView) findViewById(R.id.listview_files);
		// The empty view takes the list's place when there is no count file.
		filesListView.setEmptyView(findViewById(R.id.textview_files_empty));
		filesListView.setAdapter(new ArrayAdapter<String>(this, R.layout.intersection_listitem, fileNames));
		filesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Row positions match fileNames, since the adapter shows that same list in the
				// same order.
				Intent intent = new Intent(FilesListActivity.this, DataVisualizerV1Activity.class);
				// DataVisualizerV1Activity looks the name up in the external files folder itself.
				intent.putExtra("DataFileName", fileNames.get(position));
				startActivity(intent);
			}
		});
	}//end onCreate
	
	/**
	 * Fills fileNames with the .csv files of the external files folder, newest first.
	 */
	private void loadFileNames() {
		File dir = getExternalFilesDir(null);
		// getExternalFilesDir returns null when external storage is unavailable, and listFiles
		// returns null on an I/O error. Either case leaves the list empty.
		File[] files = dir == null ? null : dir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				// Only regular files are kept. The suffix match is case-sensitive, so a name
				// ending in .CSV is left out.
				return file.isFile() && file.getName().endsWith(".csv");
			}
		});
		if(files == null)
			return;
		
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				// Comparing b to a gives descending order, newest first. Long.compareTo avoids the
				// overflow that subtracting the timestamps could cause.
				return Long.valueOf(b.lastModified()).compareTo(a.lastModified());
			}
		});
		for(File file : files)
			fileNames.add(file.getName());
	}//end loadFileNames
}// end FilesListActivity class
