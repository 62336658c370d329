/*
 * Stand-in for the maker's trust-management client, which can't be had: instead of asking the
 * trust-management service, it reads that service's settings from the file
 * <location>/<serviceName>.properties (see TMServiceQuery for the keys).
 */
package com.jaltatia.mgmt.trust.tmclient.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class TMServiceQueryFactory {

    /**
     * Throws IOException when the service has no readable settings file.
     */
    public TMServiceQuery getTMServiceQuery(String serviceName, String location) throws IOException {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(new File(location, serviceName + ".properties"))) {
            settings.load(in);
        }
        return new TMServiceQuery(settings);
    }
}
