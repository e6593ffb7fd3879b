/*
 * Runs SlDataConnect.main end to end against a JDK HttpServer on a free localhost port that
 * answers /api/dataconnectsrv with queued MS932 replies and records each query string. The test
 * then checks the CSV files and the monthly log written under a temporary folder. Before each
 * test, user.dir points at that folder and INI_FILE is set to sldc.ini, so main reads the ini that
 * runMain writes there. After each test the server stops and user.dir is restored. getIniValue is
 * tested on its own.
 */
package jp.co.zaltaza.workflow.supporttool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import jp.co.zaltaza.workflow.util.XUtilFile;

public class SlDataConnectTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// サーバーが順に返す応答(本体 \b フッタ)と、受け付けたクエリ
	LinkedList<String> answers = new LinkedList<String>();
	List<String> queries = new ArrayList<String>();
	HttpServer server;
	String userDir;

	@Before
	public void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// Each request takes the next queued answer in order, so a test must queue at least as
		// many answers as main will request, because removeFirst throws on an empty list.
		server.createContext("/api/dataconnectsrv", exchange -> {
			queries.add(exchange.getRequestURI().getQuery());
			byte[] answer = answers.removeFirst().getBytes("MS932");
			// The length is the MS932 byte count, not the character count, because the Japanese
			// messages take two bytes a character.
			exchange.sendResponseHeaders(200, answer.length);
			OutputStream out = exchange.getResponseBody();
			out.write(answer);
			out.close();
		});
		server.start();
		userDir = System.getProperty("user.dir");
		// The tests expect main to find sldc.ini and write its CSV and log files under whatever
		// user.dir names; stopServer puts back the value saved in userDir.
		System.setProperty("user.dir", tmp.getRoot().getPath());
		// INI_FILE is static, so it is reset to the relative name before every test.
		SlDataConnect.INI_FILE = "sldc.ini";
	}

	@After
	public void stopServer() {
		server.stop(0);
		System.setProperty("user.dir", userDir);
	}

	List<String> runMain(String format) throws Exception {
		// format takes a comma list, and main handles each listed format in turn with user and
		// accesskey.
		Files.write(new File(tmp.getRoot(), "sldc.ini").toPath(), ("host=http://localhost:" + server.getAddress().getPort()
				+ "\nuser=u\naccesskey=k\nformat=" + format + "\n").getBytes());
		SlDataConnect.main(new String[0]);
		// For example, a run in December 2026 Tokyo time reads sldc202612.log.
		String log = "sldc" + XUtilFile.getDateformat(new Date(), "yyyyMM", "Asia/Tokyo") + ".log";
		List<String> lines = new ArrayList<String>();
		for (String line : Files.readAllLines(new File(tmp.getRoot(), log).toPath(), Charset.forName("MS932"))) {
			// The stamp "[yyyy/MM/dd HH:mm:ss.SSS] " is 1+10+1+12+1+1 = 26 characters, so only the
			// message is kept.
			lines.add(line.substring(26));
		}
		return lines;
	}

	String read(String name) throws Exception {
		return new String(Files.readAllBytes(new File(tmp.getRoot(), name).toPath()), "MS932");
	}

	@Test
	public void mainSavesEachBatchUntilI001() throws Exception {
		// Each answer is a body, a backspace, then the footer code, date, count and message; I002
		// asks main to request again, I001 ends the format, so three answers mean three queries.
		answers.add("a,1\nb,2\n\bI002,2026/12/01 10:00:00,2,続きあり");
		answers.add("c,3\n\bI002,2026/12/01 10:05:00,1,続きあり");
		answers.add("e,5\n\bI001,2026/12/01 10:05:00,1,正常終了");
		List<String> log = runMain("A");
		assertEquals(3, queries.size());
		// The file name takes the footer date: 2026/12/01 10:00:00 becomes A_20261201100000.csv.
		assertEquals("a,1\nb,2\n", read("A_20261201100000.csv"));
		assertEquals("c,3\n", read("A_20261201100500.csv"));
		// 同じ日時の2回目は上書きせず連番付きで残す
		assertEquals("e,5\n", read("A_20261201100500_2.csv"));
		assertTrue(log.contains("dest=" + tmp.getRoot().getPath() + File.separator));
		// Log lines before index 6 are not checked; after each connect, main logs the footer
		// fields one per line and then the continue decision.
		assertEquals(Arrays.asList("A-connect-1", "...server-return-code=I002", "...server-return-date=2026/12/01 10:00:00",
				"...server-return-count=2", "...server-return-message=続きあり", "...continue(I002)", "A-connect-2"),
				log.subList(6, 13));
		assertEquals(Arrays.asList("...end (I001)", "<end>"), log.subList(log.size() - 2, log.size()));
	}

	@Test
	public void mainEndsFormatOnErrorAndGoesOn() throws Exception {
		// E001 ends format X without a second request, and main still goes on to B.
		answers.add("\bE001,2026/12/01 10:00:00,0,認証エラー");
		answers.add("d,4\n\bI001,2026/12/01 11:00:00,1,正常終了");
		List<String> log = runMain("X,B");
		// The query order is cp from user, fm from the format, then ak from accesskey.
		assertEquals(Arrays.asList("cp=u&fm=X&ak=k", "cp=u&fm=B&ak=k"), queries);
		assertTrue(log.containsAll(Arrays.asList("...error(E001)", "B-connect-1", "...end (I001)")));
		assertFalse(log.contains("X-connect-2"));
		assertEquals("d,4\n", read("B_20261201110000.csv"));
	}

	@Test
	public void getIniValueTakesLastLineWithoutSpaces() throws Exception {
		File ini = tmp.newFile("test.ini");
		// "second one" gives "secondone": every space is removed, not just the ends, and the last
		// matching line wins.
		Files.write(ini.toPath(), "user = first\nformat = A, B\nuser = second one\n".getBytes());
		assertEquals("secondone", SlDataConnect.getIniValue(ini.getPath(), "user"));
		assertEquals("A,B", SlDataConnect.getIniValue(ini.getPath(), "format"));
		// A missing key and a missing file both give an empty string, not null.
		assertEquals("", SlDataConnect.getIniValue(ini.getPath(), "dest"));
		assertEquals("", SlDataConnect.getIniValue(new File(tmp.getRoot(), "none.ini").getPath(), "user"));
	}

}
