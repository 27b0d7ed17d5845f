package weblogic.corba.client.cluster;

import java.util.ArrayList;
import java.util.HashMap;

import org.omg.CORBA.Any;
import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.Delegate;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecPackage.InvalidTypeForEncoding;
import org.omg.IOP.ServiceContext;

import weblogic.corba.iiop.cluster.Selector;
import weblogic.corba.iiop.cluster.SelectorFactory;

/**
 * Tracks the replicas of a clustered object and the target currently in use.
 */
public final class TargetInfo {

	/**
	 * Debug flag.
	 */
	private static final boolean DEBUG = false;

	/**
	 * Maps ObjectKey to TargetInfo; every replica of one cluster maps to the same TargetInfo. All
	 * access is guarded by synchronizing on this map.
	 */
	private static final HashMap objectTable = new java.util.HashMap();

	/**
	 * This exists to avoid forcing a check for nullness.
	 */
	static final TargetInfo NULL_TARGET_INFO = new TargetInfo();

	/**
	 * Replica list.
	 */
	private org.omg.CORBA.Object[] replicas;

	private static final org.omg.CORBA.Object[] OBJECT_ARRAY_TYPE = new org.omg.CORBA.Object[0];

	/**
	 * The replica version, from the VendorInfoCluster struct.
	 */
	private long version;

	/**
	 * The replica version service context.
	 */
	private ServiceContext versionContext;

	VendorInfoCluster clusterContext;
	ClusterComponent clusterComponent;

	/**
	 * Cluster selector.
	 */
	private final Selector selector;

	/**
	 * Prefered server.
	 */
	private int current;


	/**
	 * Per-thread flag, so one thread's invocation state does not affect other threads sharing this
	 * TargetInfo.
	 */
	private ThreadLocal inInvoke = new ThreadLocal() {
		protected Object initialValue() {
			return new Boolean(false);
		}
	};


	/**
	 * Internal constructor used to create NULL_TARGET_INFO.
	 */
	private TargetInfo() {
		selector = null;
	}


	/**
	 * Constructor.
	 */
	TargetInfo(ClusterComponent c, Codec codec) {
		clusterComponent = c;
		replicas = clusterComponent.replicas;
		version = clusterComponent.version;
		createVersionClusterContext(codec);
		current = 0;
		selector = SelectorFactory.getSelector(clusterComponent.algorithm);
	}


	/**
	 * Wrapper class used as a key into the objectTable.
	 */
	private static final class ObjectKey {
		private final int hash;
		private final ObjectImpl obj;
		private final Delegate del;

		private final static String OBJECT_ID = "IDL:omg.org/CORBA/Object:1.0";
		private final static int OBJECT_HASH = OBJECT_ID.hashCode();

		ObjectKey(org.omg.CORBA.Object obj) {
			this.obj = (ObjectImpl) obj;
			this.del = this.obj._get_delegate();
			// Keys hash by delegate, so different stubs over the same delegate land in the same
			// bucket.
			this.hash = del.hashCode();
		}
		public int hashCode() {
			return hash;
		}
		public boolean equals(Object o) {
			try {
				// A different hash, including a non-ObjectKey argument, returns false before any
				// cast.
				if (this.hashCode() != o.hashCode())
					return false;

				ObjectKey me =  (ObjectKey)o;

				// don't compare ids if they are the same object or
				// if one of them is CORBA::Object or a derived
				// type with known id

				if (obj._ids()[0].equals(me.obj._ids()[0])
						|| (obj._ids().length != 1 || me.obj._ids().length != 1
								|| obj._ids()[0].equals(OBJECT_ID) || me.obj
								._ids()[0].equals(OBJECT_ID))) {
					return del.equals(obj, me.obj);
				}

				return false;
			} catch (ClassCastException e) {
				// Reached when o is not an ObjectKey with an equal hash.
				return false;
			}
		}

	}


	/**
	 * Get the replica version.
	 */
	final long getVersion() {
		return version;
	}


	/**
	 * Get the replica version service context.
	 */
	final ServiceContext getVersionContext() {
		return versionContext;
	}


	/**
	 * Encodes the current version into the version service context.
	 */
	private void createVersionClusterContext(org.omg.IOP.Codec codec) {
		try {
			VendorInfoCluster vic = new VendorInfoCluster(version,
				new org.omg.CORBA.Object[0]);
			Any a = ORB.init().create_any();
			VendorInfoClusterHelper.insert(a, vic);
			// If encoding fails the exception is ignored and versionContext keeps its previous
			// value, null on first use.
			byte[] b = codec.encode_value(a);
			// service context id for cluster updates
			versionContext = new ServiceContext(ClusterInterceptor.VENDOR_INFO_CLUSTER, b);
		} catch (InvalidTypeForEncoding i) {
			// ignored
		}
	}


	/**
	 * Get the replicas.
	 */
	final org.omg.CORBA.Object[] getReplicas() {
		return replicas;
	}


	final boolean invoking() {
		return ((Boolean) inInvoke.get()).booleanValue();
	}


	final void setInvoking(boolean invoking) {
		inInvoke.set(new Boolean(invoking));
	}


	/**
	 * Returns true if there is at most one target.
	 */
	final boolean onlyOneTarget() {
		// True for a null replica list, as in NULL_TARGET_INFO.
		return (replicas == null || replicas.length <= 1);
	}


	/**
	 * Get the next failover target.
	 *
	 * @return the next failover target or null if there are no more targets.
	 */
	final org.omg.CORBA.Object selectNextTarget() {
		if (replicas != null && replicas.length != 0) {
			int saveCurrent = current;
			if (!clusterComponent.stickToFirstServer) {
				// With stickToFirstServer set, current never changes, so this always returns null.
				current = selector.select(current, replicas.length);
			}
			// If the selector returns the same index, there is no other target and null is
			// returned.
			if (saveCurrent == current) {
				return null;
			} else {
				return replicas[current];
			}
		} else {
			return null;
		}
	}


	/**
	 * Get the failover target. This select the new preferred server,
	 * not the next one in list.
	 */
	final org.omg.CORBA.Object selectFailoverTarget() {
		// No null or empty check here, unlike selectNextTarget; an empty replica list depends on
		// what the selector returns for length 0.
		current = selector.select(current, replicas.length);
		return replicas[current];
	}


	/**
	 * Return the ObjectKey to be used as a hash key.
	 */
	private static final ObjectKey keyFor(org.omg.CORBA.Object obj) {
		return new ObjectKey(obj);
	}

	/**
	 * Update the TargetInfo, given a new list of servers.
	 */
	public static void updateTargetInfo(org.omg.CORBA.Object obj,
			VendorInfoCluster newClusterContext, org.omg.IOP.Codec codec) {

		if (newClusterContext == null) {
			return;
		}

		synchronized (objectTable) {
			TargetInfo ti = (TargetInfo) objectTable
					.get(keyFor(obj));
			// a target that is not clustered keeps no replicas to update
			if (ti == null || ti == NULL_TARGET_INFO) {
				return;
			}

			// drop the table entries of all old replicas except obj
			for (int i = 0; i < ti.replicas.length; i++) {
				// Entries for obj itself are kept so it still maps to ti after the new replicas
				// are registered.
				if ((ti.replicas[i] != obj)
						&& (!keyFor(ti.replicas[i]).equals(keyFor(obj)))) {
					objectTable.remove(keyFor(ti.replicas[i]));
				}
			}

			ti.clusterContext = newClusterContext;
			ti.version = newClusterContext.version;
			ti.createVersionClusterContext(codec);
			ti.replicas = newClusterContext.replicas;

			// Each new replica is registered under the same TargetInfo, replacing any entry it
			// had.
			for (int i = 0; i < ti.replicas.length; i++) {
				objectTable.put(keyFor(ti.replicas[i]), ti);
			}
		}

	}

	/**
	 * Remove a replica.
	 */
	public void removeMember(org.omg.CORBA.Object o) {
		// removeMember does not touch objectTable, so the removed replica's entry still maps here.
		if (replicas.length > 0) {
			ArrayList list = new ArrayList(replicas.length - 1);
			for (int i = 0; i < replicas.length; ++i)
				if (!(replicas[i]._is_equivalent(o)))
					list.add(replicas[i]);
			replicas = (org.omg.CORBA.Object[]) list
					.toArray(OBJECT_ARRAY_TYPE);
		}
	}

	/**
	 * Find an existing TargetInfo or create a new one.
	 *
	 * @param o
	 *            the object
	 * @param c
	 *            the cluster component that knows the initial list of replicas
	 * @param codec
	 *            the codec used to encode the version context
	 */
	public static TargetInfo findOrCreateTargetInfo(org.omg.CORBA.Object o,
			ClusterComponent c, org.omg.IOP.Codec codec) {

		TargetInfo t = null;
		ObjectKey key = keyFor(o);
		synchronized (objectTable) {
			t = (TargetInfo) objectTable.get(key);
			if (t == null) {
				if (c != null) {
					t = new TargetInfo(c, codec);
					objectTable.put(key, t);

					// register every replica under the same TargetInfo
					for (int i = 0; i < t.replicas.length; i++) {
						objectTable.put(keyFor(t.replicas[i]), t);
					}
				} else {
					// Returns null to this caller but stores NULL_TARGET_INFO, so later calls for
					// o return NULL_TARGET_INFO instead of null.
					objectTable.put(key, NULL_TARGET_INFO);
				}
			}
		}

		return t;
	}


	/**
	 * Find the existing TargetInfo, if any.
	 */
	public static TargetInfo findTargetInfo(org.omg.CORBA.Object o) {
		TargetInfo t = null;
		ObjectKey key = keyFor(o);
		synchronized (objectTable) {
			t = (TargetInfo) objectTable.get(key);
		}
		return t;
	}


	/**
	 * Log a debug message.
	 */
	protected static void log(String s) {
		System.err.println("<TargetInfo> " + s);
	}
}
