/*
 * Stand-in for the limax Zdb engine's MBeans. The engine is a host program that no registry serves;
 * this class only registers, in the platform MBean server, the beans that com.jalrevex.metrics.Zdb
 * reads, with the names and attribute types that its collectors query and cast to. Every value starts
 * at zero and is set by the caller. It is compiled with the tests and the example, never into the jar.
 */
package limax.zdb;

import java.lang.management.ManagementFactory;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.ReflectionException;

public final class ZdbEngineStandIn implements DynamicMBean {
    private final Map<String, Number> attributes = new LinkedHashMap<>();

    private ZdbEngineStandIn(String[] integers, String[] longs) {
        for (String name : integers) {
            attributes.put(name, 0);
        }
        for (String name : longs) {
            attributes.put(name, 0L);
        }
    }

    /** The thread pool bean limax.util:type=ConcurrentEnvironment,name=NAME, registered on first use. */
    public static ZdbEngineStandIn pool(String name) {
        return bean("limax.util:type=ConcurrentEnvironment,name=" + name,
                new String[] { "ActiveCount", "PoolSize" }, new String[] { "TaskCount", "CompletedTaskCount" });
    }

    /** The transaction bean limax.zdb:type=Zdb,name=Zdb, registered on first use. */
    public static ZdbEngineStandIn zdb() {
        return bean("limax.zdb:type=Zdb,name=Zdb", new String[0],
                new String[] { "DeadlockCount", "TransactionCount", "TransactionFalse", "TransactionException" });
    }

    /** The checkpoint bean limax.zdb:type=Zdb,name=Checkpoint, registered on first use. */
    public static ZdbEngineStandIn checkpoint() {
        return bean("limax.zdb:type=Zdb,name=Checkpoint", new String[] { "CountCheckpoint" },
                new String[] { "CountMarshalN", "CountMarshal0", "CountFlush", "CountSnapshot", "TotalTimeMarshalN",
                        "TotalTimeSnapshot", "TotalTimeFlush", "TotalTimeCheckpoint" });
    }

    /** The table bean limax.zdb:type=Tables,name=NAME, registered on first use. */
    public static ZdbEngineStandIn table(String name) {
        return bean("limax.zdb:type=Tables,name=" + name, new String[] { "CacheSize" },
                new String[] { "CountAdd", "CountAddMiss", "CountAddStorageMiss", "CountGet", "CountGetMiss",
                        "CountGetStorageMiss", "CountRemove", "CountRemoveMiss", "CountRemoveStorageMiss",
                        "StorageCountMarshal0", "StorageCountMarshalN", "StorageCountMarshalNTryFail",
                        "StorageCountFlush", "StorageCountSnapshot" });
    }

    private static final Map<String, ZdbEngineStandIn> REGISTERED = new LinkedHashMap<>();

    private static synchronized ZdbEngineStandIn bean(String name, String[] integers, String[] longs) {
        ZdbEngineStandIn bean = REGISTERED.get(name);
        if (bean == null) {
            bean = new ZdbEngineStandIn(integers, longs);
            try {
                MBeanServer server = ManagementFactory.getPlatformMBeanServer();
                server.registerMBean(bean, new ObjectName(name));
            } catch (Exception e) {
                throw new IllegalStateException("can't register " + name, e);
            }
            REGISTERED.put(name, bean);
        }
        return bean;
    }

    /** Sets an attribute, keeping its type (Integer or Long). */
    public synchronized ZdbEngineStandIn set(String attribute, long value) {
        Number old = attributes.get(attribute);
        if (old == null) {
            throw new IllegalArgumentException("no attribute " + attribute);
        }
        attributes.put(attribute, old instanceof Integer ? (Number) Integer.valueOf((int) value) : (Number) Long.valueOf(value));
        return this;
    }

    @Override
    public synchronized Object getAttribute(String attribute) throws AttributeNotFoundException {
        Number value = attributes.get(attribute);
        if (value == null) {
            throw new AttributeNotFoundException(attribute);
        }
        return value;
    }

    @Override
    public synchronized AttributeList getAttributes(String[] names) {
        AttributeList list = new AttributeList();
        for (String name : names) {
            if (attributes.containsKey(name)) {
                list.add(new Attribute(name, attributes.get(name)));
            }
        }
        return list;
    }

    @Override
    public void setAttribute(Attribute attribute) throws AttributeNotFoundException {
        throw new AttributeNotFoundException(attribute.getName() + " is read-only");
    }

    @Override
    public AttributeList setAttributes(AttributeList list) {
        return new AttributeList();
    }

    @Override
    public Object invoke(String action, Object[] params, String[] signature) throws ReflectionException {
        throw new ReflectionException(new NoSuchMethodException(action));
    }

    @Override
    public synchronized MBeanInfo getMBeanInfo() {
        MBeanAttributeInfo[] infos = attributes.entrySet().stream()
                .map(e -> new MBeanAttributeInfo(e.getKey(), e.getValue().getClass().getName(), e.getKey(), true, false, false))
                .toArray(MBeanAttributeInfo[]::new);
        return new MBeanInfo(getClass().getName(), "limax Zdb stand-in", infos, null, null, null);
    }
}
