package com.jaltatia.asm.cassandra.driver.policy;

import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.Host;
import com.datastax.driver.core.HostDistance;
import com.datastax.driver.core.Statement;
import com.datastax.driver.core.policies.ChainableLoadBalancingPolicy;
import com.datastax.driver.core.policies.LoadBalancingPolicy;
import com.google.common.collect.AbstractIterator;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Wraps a child policy and puts the preferred hosts, in the given order, at the head of each query
 * plan. All other calls go straight to the child. Example: preferences [B] and child plan A, B, C
 * give B, A, C.
 */
public class PreferredHostPolicy implements ChainableLoadBalancingPolicy {

	ArrayList<InetSocketAddress> preferredHosts = new ArrayList<InetSocketAddress>();
	LoadBalancingPolicy childPolicy;

	public PreferredHostPolicy(LoadBalancingPolicy childPolicy,
			Collection<InetSocketAddress> preference) {
		this.childPolicy = childPolicy;
		// The addresses are copied here, so later changes to the passed collection do not affect
		// plans. Preference order is the collection's iteration order.
		preferredHosts.addAll(preference);
	}

	@Override
	public void close() {
		childPolicy.close();
	}

	@Override
	public HostDistance distance(Host host) {
		return childPolicy.distance(host);
	}

	@Override
	public void init(Cluster cluster, Collection<Host> hosts) {
		childPolicy.init(cluster, hosts);
	}

	@Override
	public Iterator<Host> newQueryPlan(final String keyspace,
			final Statement statement) {

		// The child plan is read lazily and only once. Hosts passed over while searching are kept
		// in alreadySeen, so none is lost or returned twice.
		final Iterator<Host> childIterator = childPolicy.newQueryPlan(keyspace,
				statement);
		// Use Guava's AbstractIterator class
		return new AbstractIterator<Host>() {

			// Hosts taken from the child iterator which have not been
			// returned from this query plan yet.
			private List<Host> alreadySeen = null;
			// And here we will keep track what is the next in list of
			// preferred hosts
			private int curPrefIdx = 0;

			@Override
			protected Host computeNext() {
				Host nextHost = null;

				/*
				 * Check if there is some preferred hosts which we haven't
				 * considered yet (i.e. alive and up to be considered in list of
				 * preferred hosts which we return as next from this query plan)
				 */
				InetSocketAddress curAddr = null;
				// curPrefIdx only moves forward, so each preferred address is tried at most once
				// per plan.
				while (curPrefIdx < preferredHosts.size()) {
					curAddr = preferredHosts.get(curPrefIdx);
					boolean alreadySeenFallbackCalled = false;

					/*
					 * Check first if we dealt with currently preferred host in
					 * past. i.e. if it is in alreadySeen list -- if so return
					 * it from there if it is alive, otherwise forget about it
					 * but continue with next one.
					 */
					if (alreadySeen != null) {
						for (Iterator<Host> it = alreadySeen.iterator(); it
								.hasNext();) {
							// Matching compares only the IP address; the port of the preferred
							// address is ignored.
							Host h = it.next();
							/*
							 * If host that we are looking for is in this list
							 * then process it
							 */
							if (h.getBroadcastAddress().equals(
									curAddr.getAddress())) {
								// Remove it from this list
								it.remove();
								// Check if it is up - then use it!
								if (h.isUp()) {
									// Ensure that we will process next pref.
									// addr
									// with next call ..
									curPrefIdx++;
									return h;
								}
								// And no matter what happened discard this
								// address
								alreadySeenFallbackCalled = true;
								break;
							}
						}
					}

					/*
					 * If we have failed in previous step go to next one pref.
					 * hosts ...
					 */
					if (alreadySeenFallbackCalled) {
						curPrefIdx++;
						continue;
					}

					/*
					 * If alreadySeen list is empty or we didn't find our
					 * preferred host in it
					 */
					Host h = null;
					// Scanning stops at the first match. Hosts before the match are buffered;
					// hosts after it stay unread in the child plan.
					while (childIterator.hasNext()) {
						h = childIterator.next();
						/*
						 * If broadcast address equals to current preferred host
						 * address then we found it and return it right away
						 */
						if (h.getBroadcastAddress().equals(
								curAddr.getAddress())) {
							// A matching host that is down is neither returned nor buffered, so it
							// is left out of this plan entirely.
							if (h.isUp()) {
								// Succeeded in locating up preferred host
								// Update curPrefIdx so that next call
								// continues with the next preferred host
								curPrefIdx++;
								return h;
							} else {
								// In case host was not up we will
								// stop browsing for this host in this child
								// iterator
								break;
							}
						} else {
							// Remember hosts that are not the one we are
							// looking for
							if (this.alreadySeen == null) {
								this.alreadySeen = new ArrayList<Host>();
							}
							this.alreadySeen.add(h);
						}
					}

					// Either failed in locating host or it was down --
					// continue with next preferred host
					curPrefIdx++;
				}

				/*
				 * We may reach this point in cases as follows: 1. If
				 * preference list was empty 2. If all preference hosts could
				 * not be found in alreadySeen or underlying childIterator or
				 * they were down
				 */

				if (alreadySeen != null) {
					// Once the preferences are used up, buffered hosts come out first, in child
					// order, then the rest of the child plan.
					if (!alreadySeen.isEmpty()) {
						Iterator<Host> it = alreadySeen.iterator();
						nextHost = it.next();
						// Remove address we've returned from list
						it.remove();
						return nextHost;
					} else {
						// In case list is empty free reference to it
						alreadySeen = null;
					}
				}

				if (childIterator.hasNext()) {
					nextHost = childIterator.next();
				} else {
					// endOfData marks the iterator finished and returns null.
					nextHost = endOfData();
				}

				return nextHost;
			}

		};
	}

	@Override
	public void onAdd(Host host) {
		childPolicy.onAdd(host);
	}

	@Override
	public void onDown(Host host) {
		childPolicy.onDown(host);
	}

	@Override
	public void onRemove(Host host) {
		childPolicy.onRemove(host);
	}

	@Override
	public void onUp(Host host) {
		childPolicy.onUp(host);
	}

	@Override
	public LoadBalancingPolicy getChildPolicy() {
		return this.childPolicy;
	}
}
