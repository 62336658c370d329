/*
 * Runs the library end to end against live Cassandra and PostgreSQL stores. It first creates the
 * Cassandra keyspaces from schema resources and inserts the instance and version rows into
 * PostgreSQL over JDBC. Then it writes and reads back call logs, stores and queries a
 * load-balancer address, and routes three dialed numbers through two digit patterns. Last, it runs
 * the minimum-version check at two levels.
 */
import com.datastax.driver.core.Session;
import com.datastax.driver.core.utils.UUIDs;
import com.jaltatia.asm.datamgr.CallHistoryDM;
import com.jaltatia.asm.datamgr.LoadBalancerAPI.ConsistencyScope;
import com.jaltatia.asm.datamgr.LoadBalancerDM;
import com.jaltatia.asm.datamgr.dao.cassandra.CassandraDAOFactory;
import com.jaltatia.asm.datamgr.dao.cassandra.SessionDAO;
import com.jaltatia.asm.datamgr.dao.cassandra.UserStoreKeyspace;
import com.jaltatia.asm.datamgr.objectapi.CallLog;
import com.jaltatia.asm.datamgr.objectapi.DigitPattern;
import com.jaltatia.asm.datamgr.objectapi.OriginationDigitPatternRow;
import com.jaltatia.asm.datamgr.objectapi.OriginationPatternSetRouter;
import com.jaltatia.ustore.CallHistoryKey;
import com.jaltatia.ustore.SMVersionChecker;
import com.jaltatia.ustore.UStoreCommonConstants;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The library as the server uses it: call history, a load-balancer address, digit routing and
 * the software version check. scripts/example.sh starts Cassandra and PostgreSQL and runs it as
 * instance 1. It first plays the installer (the Cassandra schemas) and the replication service
 * (the instance rows).
 */
public class BackendExample {

    public static void main(String[] args) throws Exception {
        Session session = new CassandraDAOFactory<SessionDAO>().getDAOInstance(null, SessionDAO.class).getSession();
        // The keyspace name must match the one in CallHistoryKey below, or the calllog tables
        // would not exist where the logs are written.
        install(session, "example_user", UStoreCommonConstants.CALL_HISTORY_CF_SCHEMA);
        install(session, "loadbalancer", "LoadBalancer.cql3");
        try (Connection db = DriverManager.getConnection(System.getenv("ASM_DB_URL"),
                System.getenv("ASM_DB_USER"), System.getenv("ASM_DB_PASSWORD"));
                Statement st = db.createStatement()) {
            // These rows are what AsmInstanceDAO loads: id, sipentity_id and isbranch, all
            // non-branch here.
            st.executeUpdate("INSERT INTO asminstance (id, sipentity_id, isbranch) VALUES (1, 11, false), (2, 12, false)");
            // SMSMInfoDM.getAllSMInfo reads these records back on each call, so the version check
            // sees both instances. Instance 2's 8.1.1 is below 8.1.2 but not below 8.1.
            st.executeUpdate("INSERT INTO sminfo (asminstance_id, swversion) VALUES (1, '8.1.2-SP1'), (2, '8.1.1')");
        }

        CallHistoryDM callHistory = new CallHistoryDM();
        CallHistoryKey key = new CallHistoryKey(new UserStoreKeyspace("example_user"), 42L);
        List<CallLog> logs = new ArrayList<CallLog>();
        for (String number : new String[] {"+16135550101", "+16135550102", "+16135550103"}) {
            UUID id = UUIDs.timeBased();
            CallLog log = new CallLog();
            log.setUUID(id);
            // Taking the timestamp from the id keeps the stored datetime equal to the time inside
            // the UUID.
            log.setTimestamp(UUIDs.unixTimestamp(id));
            log.setNumber(number);
            log.setType("outgoing");
            log.setDuration(60);
            logs.add(log);
            // Each pause puts the next id in a later millisecond. CallHistoryDAO orders ids by
            // millisecond first and can disagree with the store's order within one millisecond.
            Thread.sleep(10);
        }
        callHistory.addCallHistory(key, 2, logs);
        System.out.println("Call history of set 42 (at most 2 kept):");
        for (CallLog log : callHistory.getCallHistory(key, null)) {
            System.out.println("  " + log);
        }

        LoadBalancerDM loadBalancer = new LoadBalancerDM();
        loadBalancer.setResolvedAddress(7, "alice@example.com", "sm1.example.com:5061", ConsistencyScope.DATACENTER_LEVEL);
        System.out.println("Load balancer 7 sends alice@example.com to "
                + loadBalancer.queryResolvedAddress(7, "alice@example.com"));

        OriginationPatternSetRouter router = new OriginationPatternSetRouter();
        router.insert(new DigitPattern("1613", (short) 7, (short) 11), new OriginationDigitPatternRow(100));
        router.insert(new DigitPattern("1", (short) 1, (short) 11), new OriginationDigitPatternRow(200));
        // The first number starts with both 1613 and 1, the second only with 1, and the third with
        // neither.
        for (String digits : new String[] {"16135550101", "12125550101", "4165550101"}) {
            System.out.println("Dialed " + digits + " routes to pattern row " + router.getRoute(digits));
        }

        System.out.println("Every instance runs at least 8.1: " + new SMVersionChecker("8.1").checkMinimumSMVersions());
        System.out.println("Every instance runs at least 8.1.2: " + new SMVersionChecker("8.1.2").checkMinimumSMVersions());
        System.exit(0);
    }

    /** Makes a keyspace from a schema file with the keyspace marker, as the installer does. */
    private static void install(Session session, String keyspace, String schemaFile) throws Exception {
        // IF NOT EXISTS lets a second run pass this step; SimpleStrategy with one replica suits a
        // single node.
        session.execute("CREATE KEYSPACE IF NOT EXISTS " + keyspace
                + " WITH replication = {'class': 'SimpleStrategy', 'replication_factor': 1}");
        try (InputStream in = BackendExample.class.getResourceAsStream("/schema/" + schemaFile)) {
            // Comment lines are removed before splitting, so a semicolon inside a comment cannot
            // cut a statement. Every keyspace marker then becomes the target keyspace.
            String cql = new String(in.readAllBytes(), StandardCharsets.UTF_8)
                    .replaceAll("(?m)^\\s*--.*$", "").replace(UStoreCommonConstants.KEYSPACE_MARKER, keyspace);
            for (String statement : cql.split(";")) {
                // Text after the last semicolon, or between two adjacent ones, is blank and would
                // be an empty statement.
                if (!statement.isBlank()) {
                    session.execute(statement);
                }
            }
        }
    }
}
