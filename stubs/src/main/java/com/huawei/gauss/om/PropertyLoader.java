// Stand-in for the source database JDBC driver's cluster API: only what 001_etcd calls.
package com.huawei.gauss.om;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class PropertyLoader {
    private PropertyLoader() {
    }

    /**
     * Loads a class path resource into props; a missing resource is an IOException.
     */
    public static void loadResourceProperties(Properties props, String resource) throws IOException {
        try (InputStream in = PropertyLoader.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                throw new FileNotFoundException("resource not found: " + resource);
            }
            props.load(in);
        }
    }
}
