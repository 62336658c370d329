package com.jaltatia.asm.datamgr.dao.cassandra;

/**
 * Each constant selects one CQL statement on the device table in
 * DeviceDataPreparedStatements.prepareStatement, which has no default case. The DELETE_ and GET_
 * variants narrow the match by acpid, then datacategory, devicehandle and dataname, in that order.
 * The _WITH_FAMILIES and GLOBAL_ variants add the families column. UPDATE_DEVICE and
 * GLOBAL_UPDATE_DEVICE are inserts that omit createddatetime, so an existing row keeps it. The
 * SMEM and SMGR queries page through rows by token or by device handle range.
 */
public enum DeviceDataPreparedStatementType
{
    /**
     * Add device data
     */
    ADD_DEVICE,
    /**
     * Remove all configuration data entries with a specific datacategory/devicehandle/dataname for an ACP ID
     */
    DELETE_DEVICE_DATA_NAME,

    /**
     * Remove all configuration data entries with a specific datacategory/devicehandle for an ACP ID
     */
    DELETE_DEVICE_HANDLE,

    /**
     * Remove all configuration data entries with a specific datacategory for an ACP ID
     */
    DELETE_DEVICE_DATA_CATEGORY,

    /**
     * Get all configuration data entries with the specified data-category for an AcpId with families field
     */
    GET_DEVICE_DATA_CATEGORY_WITH_FAMILIES,

    /**
     * Remove all configuration data entries for an AcpId
     */
    DELETE_ALL_DEVICES,

    /**
     * Get all configuration data entries with the specified data category/handle/name for an AcpId
     */
    GET_DEVICE_DATA_NAME,

    /**
     * Get all configuration data entries with the specified data category/handle/name for an AcpId with families field
     */
    GET_DEVICE_DATA_NAME_WITH_FAMILIES,

    /**
     * Get all configuration data entries with the specified data-category and devicehandle for an AcpId
     */
    GET_DEVICE_HANDLE,

    /**
     * Get all configuration data entries with the specified data-category and devicehandle for an AcpId with families field
     */
    GET_DEVICE_HANDLE_WITH_FAMILIES,

    /**
     * Get all configuration data entries with the specified data-category for an AcpId
     */
    GET_DEVICE_DATA_CATEGORY,

    /**
     * Get all configuration data entries for an AcpId
     */
    GET_ALL_DEVICES,

    /**
     * Get all configuration data entries along with a families field
     */
    GET_ALL_DEVICES_WITH_FAMILIES,

    /**
     * Get all configuration data entries with specified acpId, data-category, and limit
     */
    GET_ALL_PUBLIC_FOR_SMEM_BY_ACPID_AND_DATACATEGORY_AND_LIMIT,

    /**
     * Get all configuration data entries with specified data-category and limit
     */
    GET_ALL_PUBLIC_FOR_SMEM_BY_DATACATEGORY_AND_LIMIT,

    /**
     * Get all configuration data entries with no values
     */
    GET_ALL_DEVICES_NO_VALUES,

    /**
     * Get all distinct ACP IDs
     */
    GET_ALL_ACP_IDS_FROM_KEYSPACE,

    /**
     * Update device data- created timestamp unchanged
     */
    UPDATE_DEVICE,

    /**
     * Update device contact timestamp
     */
    UPDATE_DEVICE_TIMESTAMP,

    /**
     * Get configuration data entries for an ACP ID and data-category from a device handle onward
     */
    GET_ALL_PUBLIC_FOR_SMEM_BY_ACPID_AND_DATACATEGORY_AND_HANDLE_RANGE,

    /**
     * Get all configuration data entries for an ACP ID and data-category within a device handle range
     */
    GET_ALL_CONFIG_FOR_SMGR_BY_ACPID_AND_DATACATEGORY_AND_HANDLE_RANGE,

    /*
     * update device data including families field
     */
    GLOBAL_UPDATE_DEVICE,

    /*
     * add device data including families field
     */
    GLOBAL_ADD_DEVICE;

}
