package com.jaltatia.asm.datamgr;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.ustore.objectapi.SMInfo;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The instances' info records of the sminfo table. They are read from the database on each
 * call, so this DataMgr keeps nothing for init or the table's events to load.
 */
public class SMSMInfoDM extends DataMgr {
	private static final Logger log = AsmLogger.getLogger(SMSMInfoDM.class);

	protected static final String getAllSMInfo = "SELECT asminstance_id, swversion FROM sminfo";

	protected static final ResultSetMapper smInfoMapper = new ResultSetMapper() {
		public Object mapResults(ResultSet rs) throws SQLException {
			List<SMInfo> list = new ArrayList<SMInfo>();
			while (rs.next()) {
				list.add(new SMInfo(rs.getLong("asminstance_id"), rs.getString("swversion")));
			}
			return list;
		}
	};

	public void init() {
		setStatus(DataMgr.Status.OKAY);
	}

	@Override
	protected Object getMainCollection() {
		return Collections.emptyMap();
	}

	@Override
	protected String getMainTable() {
		return "sminfo";
	}

	public void updateDAO(DAOTableEvent event) {
	}

	/**
	 * Adds every instance's info record to smInfos.
	 * @throws DMException when the records can't be read
	 */
	@SuppressWarnings("unchecked")
	public void getAllSMInfo(List<SMInfo> smInfos) throws DMException {
		final String fcn_name = "getAllSMInfo";
		List<SMInfo> read = (List<SMInfo>) dataSource.executeQuery(getAllSMInfo, new Object[] {}, smInfoMapper);
		if (log.isFinerEnabled())
			log.finer(fcn_name + ": " + read.size() + " records");
		smInfos.addAll(read);
	}
}
