package my.traffic.turk;

import java.lang.reflect.Type;

import org.postgis.Geometry;
import org.postgis.Point;

import com.google.gson.InstanceCreator;

/**
 * Lets Gson fill a field declared as the abstract org.postgis.Geometry (Link's geometry) by
 * giving it a Point to fill.
 */
public class GeometryInstanceCreator implements InstanceCreator<Geometry> {
	@Override
	public Geometry createInstance(Type type) {
		// A new Point on every call, so no two links share one geometry object.
		return new Point();
	}
}
