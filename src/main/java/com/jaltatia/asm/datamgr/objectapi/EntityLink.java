package com.jaltatia.asm.datamgr.objectapi;

import java.io.Serializable;

/**
 * A link between two entities, with one listen port for each end. Equality and hashCode ignore
 * which end is entity1 and which is entity2.
 */
public class EntityLink implements Serializable, NameableDBObject {

	private static final long serialVersionUID = 5787987697082455856L;

	protected Long    id;
	protected long    entity1_id;
	protected long    entity2_id;
	protected int     listenportentity1;
	protected int     listenportentity2;
	protected boolean trusted;
	protected String  transportProtocol;
	protected Long    isExplicitBiDirectionalId;
	protected boolean denyNewService;
	protected IPAddrFamily ipAddrFamily;
	
	public enum IPAddrFamily {IPv4, IPv6}
	
	/**
	 * A null or unknown family string becomes IPv4. The transport is upper-cased so that "tls" and
	 * "TLS" compare equal. A new link never carries a bi-directional route id.
	 */
	public EntityLink(
	        Long    id,
	        long    entity1_id,
	        long    entity2_id,
	        int     listenportentity1,
	        int     listenportentity2,
	        boolean trusted,
	        String  ipAddrFamily,
	        String  transportProtocol,
	        boolean denyNewService
	        ) {
		this.id                   = id;
		this.entity1_id           = entity1_id;
		this.entity2_id           = entity2_id;
		this.listenportentity1    = listenportentity1;
		this.listenportentity2    = listenportentity2;
		this.trusted              = trusted;
		setIPAddrFamily(ipAddrFamily);
		this.transportProtocol    = transportProtocol == null ? null : transportProtocol.toUpperCase();
		this.denyNewService 	  = denyNewService;
		this.isExplicitBiDirectionalId = null;
	}
	
	/**
	 * Same as the full constructor, with the address family fixed to IPv4.
	 */
	public EntityLink(
	        Long    id,
	        long    entity1_id,
	        long    entity2_id,
	        int     listenportentity1,
	        int     listenportentity2,
	        boolean trusted,
	        String  transportProtocol,
	        boolean denyNewService
	        ) {
		this(id, entity1_id, entity2_id,
				listenportentity1, listenportentity2, trusted, IPAddrFamily.IPv4.toString(),
				transportProtocol, denyNewService);
	}
	
	/**
	 * Copies every field except the bi-directional route id, which starts null on the copy.
	 */
	public EntityLink(
	        EntityLink link) {
		id                   = link.id;
		entity1_id           = link.entity1_id;
		entity2_id           = link.entity2_id;
		listenportentity1    = link.listenportentity1;
		listenportentity2    = link.listenportentity2;
		trusted              = link.trusted;
		transportProtocol    = link.transportProtocol == null ? null : link.transportProtocol.toUpperCase();
		ipAddrFamily         = link.ipAddrFamily;
		denyNewService 	     = link.denyNewService;
		isExplicitBiDirectionalId = null;
	}

	public long getEntity1_id() {
		return entity1_id;
	}

	public void setEntity1_id(long entity1_id) {
		this.entity1_id = entity1_id;
	}

	public long getEntity2_id() {
		return entity2_id;
	}

	public void setEntity2_id(long entity2_id) {
		this.entity2_id = entity2_id;
	}

	public int getListenportentity1() {
		return listenportentity1;
	}

	public void setListenportentity1(int listenportentity1) {
		this.listenportentity1 = listenportentity1;
	}

	public int getListenportentity2() {
		return listenportentity2;
	}

	public void setListenportentity2(int listenportentity2) {
		this.listenportentity2 = listenportentity2;
	}

	/****
	 *  Get the listening port for specified entity (if any)
	 *  
	 * @param entityId
	 * @return   listen port or null
	 */
	public Integer getListenPort(long entityId) {
		// If both ends are the same entity, the entity1 branch wins. An id that is on neither end
		// gives null.
		if (entityId == entity1_id)
			return listenportentity1;
		if (entityId == entity2_id)
			return listenportentity2;
		return null;
	}
	
	/****
	 *  Get the other end entity (if any)
	 *  
	 * @param entityId
	 * @return   Long of the other endpoint entity or null
	 */
	public Long getOtherEntity(long entityId) {
		if (entityId == entity1_id)
			return entity2_id;
		if (entityId == entity2_id)
			return entity1_id;
		return null;
	}
	
	/****
	 *  Gets the listening port in these link for
	 *  the specified entity. This is the listen port
	 *  if you're sending a packet to the other entity
	 *  
	 * @param entityId
	 * @return   port number or null
	 */
	public Integer getMyListenPort(long entityId) {
		// Returns the port of the opposite end. For link 7:5060-9:5061, getMyListenPort(7) is
		// 5061, while getListenPort(7) is 5060.
		if (entityId == entity1_id)
			return listenportentity2;
		if (entityId == entity2_id)
			return listenportentity1;
		return null;
	}
	
	/****
	 * @return true or false
	 */
	public boolean getTrusted() {
		return trusted;
	}

	/****
	 * Set trusted for this link
	 *
	 * @param trusted
	 */
	public void setTrusted(boolean trusted) {
		this.trusted = trusted;
	}	
	
	/***
	 * The transport protocol, upper-cased, e.g. "TCP" or "TLS"
	 */
	public String getTransportProtocol() {
		return transportProtocol;
	}

	/***
	 * The transport protocol
	 * e.g. "TCP" or "TLS"
	 * @param transportProtocol
	 */
	public void setTransportProtocol(String transportProtocol) {
		if (transportProtocol == null)
			this.transportProtocol = null;
		else
			this.transportProtocol = transportProtocol.toUpperCase();
	}
	
	/***
	 * @return the IPaddress family for the entitylink endpoints
	 */
	public IPAddrFamily getIPAddrFamily() {
		return ipAddrFamily;
	}
	
    /***
     * @return the IPaddress family for the entitylink endpoints
     */
    public IPAddress.IPAddressFamily getIPAddressFamily() {

    	// A null family and IPv4 both map to IPV4.
    	if (ipAddrFamily != null && ipAddrFamily.equals(IPAddrFamily.IPv6))
    		return IPAddress.IPAddressFamily.IPV6;
    	
        return IPAddress.IPAddressFamily.IPV4;
    }
	
	/***
	 * Set the IPAddress family for this entity link, IPv4 if the string is not a known family
	 * @param ipAddrFamilyStr
	 */
	private void setIPAddrFamily(String ipAddrFamilyStr) {
		try	{
			// valueOf is case-sensitive and throws on null or on an unknown name. Every such case
			// falls back to IPv4, so "ipv6" gives IPv4.
			ipAddrFamily = IPAddrFamily.valueOf(ipAddrFamilyStr);
		} catch (Exception e) {
			ipAddrFamily = IPAddrFamily.IPv4;
		}
	}
	
	/***
	 * Determines if the link was used to deduce a bi-directional route
	 * 
	 * @return the Id of the route that this link helped to construct
	 */
	public Long getExplicitBiDirectionalId() {
		return isExplicitBiDirectionalId;
	}

	public void setExplicitBiDirectionalId(Long isExplicitBiDirectionalId) {
		this.isExplicitBiDirectionalId = isExplicitBiDirectionalId;
	}
	
	public boolean denyNewService() {
		return denyNewService;
	}
	
	public void denyNewService(boolean b) {
		denyNewService = b;
	}
	
	/**
	 * The sum is symmetric, so a link and its reversed form hash the same, which keeps hashCode
	 * consistent with equals. Ports and address family are left out.
	 */
	public int hashCode() {
		return (int) entity1_id + (int) entity2_id + (transportProtocol != null ? transportProtocol.hashCode() : 0);
	}
	

	public boolean equals(Object obj) {
		if (obj == null)
			return false;

		// Exact class comparison: a subclass instance never equals an EntityLink. Entities and
		// ports must match either straight across or fully swapped.
		if (obj.getClass() == this.getClass()) {
			// check the trusted and transport
			boolean equal = trusted == ((EntityLink) obj).trusted &&
			(transportProtocol == null ? ((EntityLink) obj).transportProtocol == null
					: transportProtocol.equals(((EntityLink) obj).transportProtocol)) &&
			ipAddrFamily == ((EntityLink) obj).ipAddrFamily;

			// check the entities and ports in either direction
			equal &= (entity1_id == ((EntityLink) obj).entity1_id
					&& entity2_id == ((EntityLink) obj).entity2_id
					&& listenportentity1 == ((EntityLink) obj).listenportentity1
					&& listenportentity2 == ((EntityLink) obj).listenportentity2)
					||
					(entity1_id == ((EntityLink) obj).entity2_id
							&& entity2_id == ((EntityLink) obj).entity1_id
							&& listenportentity1 == ((EntityLink) obj).listenportentity2
							&& listenportentity2 == ((EntityLink) obj).listenportentity1);
			return equal;
		} else
			return false;
	}

	public String toDetailedString() {
		return new StringBuilder("Link[").append("entityId1=").append(
				entity1_id).append(", entityId2=").append(entity2_id).append(
				", portEntity1=").append(listenportentity1).append(
				", portEntity2=").append(listenportentity2).append(
				", trusted=").append(trusted).append(
				", transport=").append(transportProtocol).append(
				", ipAddrFamily=").append(ipAddrFamily).append(
				", biDirId=").append(isExplicitBiDirectionalId).append(
				", deny=").append(denyNewService).append(
				"]").toString();
	}
	
	@Override
	public String toString() {
		return new StringBuilder()
		.append(entity1_id).append(":").append(listenportentity1).append("-")
		.append(entity2_id).append(":").append(listenportentity2).append("/")
		.append(ipAddrFamily).append("/")		
		.append(transportProtocol).toString();
	}	

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getTableName() {
		return "entitylink";
	}

	public String getFieldName() {
		return "name";
	}
}
