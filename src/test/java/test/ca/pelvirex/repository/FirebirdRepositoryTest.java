package test.ca.pelvirex.repository;

import static org.junit.Assert.assertEquals;

import ca.pelvirex.java.util.IOUtil;
import ca.pelvirex.repository.jdbc.JDBCRepository;
import ca.pelvirex.repository.jdbc.firebird.FirebirdRepository;

import java.io.File;

import org.junit.Test;

/**
 * Job L1 on the Firebird server: the database is created on first use, through isql.
 */
public class FirebirdRepositoryTest extends ServerRepositoryTest {

	@Test
	public void storeFetchUpdateRemove() throws Exception {
		File dir = new File("target/firebird-" + System.nanoTime()).getAbsoluteFile();
		String url = "jdbc:firebirdsql:localhost/3050:" + dir + "/test.fdb";
		// the repository's isql takes the database from the configuration
		System.setProperty("dbURL", url);
		System.setProperty("dbUser", "sysdba");
		System.setProperty("dbPass", "masterkey");
		try {
			JDBCRepository repo = JDBCRepository.createFor(url, "sysdba", "masterkey");
			assertEquals(FirebirdRepository.class, repo.getClass());
			storeFetchUpdateRemoveOnDefault();
		} finally {
			IOUtil.deleteDir(dir);
		}
	}
}
