package com.jaltatia.ustore;

import com.datastax.driver.core.RemoteEndpointAwareJdkSSLOptions;

import javax.net.ssl.SSLContext;

/**
 * The Cassandra driver's SSL options over a given SSLContext, keeping the context's own cipher
 * suites. Hand it to Cluster.Builder.withSSL.
 */
public class CassandraSSLOptions extends RemoteEndpointAwareJdkSSLOptions {

	public CassandraSSLOptions(SSLContext sslContext) {
		super(sslContext, null);
	}
}
