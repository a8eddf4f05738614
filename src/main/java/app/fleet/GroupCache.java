/*
 * A single static field, readable and writable from anywhere, holding the last fetched group list
 * for all callers.
 */
package app.fleet;

import com.brisazo.monarch.model.VehicleGroup;

import java.util.List;

/**
 * The asset group tree fetched from the server, kept for the whole process. Null or empty until it
 * is fetched, and set back to null at logout.
 */
public class GroupCache {

    public static List<VehicleGroup> cachedGroups;
}
