/*
 * Tests each static helper of XUtilFile on its own: appending to a log, formatting dates in a time
 * zone, hex encoding, moving a file into a folder, building stack-trace text and reading
 * toMailAddress lines from an ini file. Files live in a TemporaryFolder that is created for each
 * test.
 */
package jp.co.zaltaza.workflow.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XUtilFileTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void putLogAppendsOneStampedLineInMS932() throws Exception {
		File log = new File(tmp.getRoot(), "test.log");
		XUtilFile.putLog(log.getPath(), "first");
		XUtilFile.putLog(log.getPath(), "日本語のログ");
		List<String> lines = Files.readAllLines(log.toPath(), Charset.forName("MS932"));
		assertEquals(2, lines.size());
		// Each line is a bracketed timestamp with milliseconds, a space and the message, which is
		// the 26-character prefix that SlDataConnectTest strips.
		assertTrue(lines.get(0), lines.get(0).matches("\\[\\d{4}/\\d{2}/\\d{2} \\d{2}:\\d{2}:\\d{2}\\.\\d{3}\\] first"));
		// Read back as MS932, so the Japanese text must have been written in that charset.
		assertEquals("日本語のログ", lines.get(1).substring(26));
	}

	@Test
	public void getDateformatAppliesZone() {
		Date epoch = new Date(0);
		// Epoch 0 in Asia/Tokyo, UTC+9, is 09:00 on 1970/01/01.
		assertEquals("1970/01/01 09:00", XUtilFile.getDateformat(epoch, "yyyy/MM/dd HH:mm", "Asia/Tokyo"));
		// A null date gives an empty string rather than an exception.
		assertEquals("", XUtilFile.getDateformat(null, "yyyy", "Asia/Tokyo"));
		// An empty zone name falls back to the JVM default zone, the same one plain
		// SimpleDateFormat uses.
		assertEquals(new SimpleDateFormat("HH:mm").format(epoch), XUtilFile.getDateformat(epoch, "HH:mm", ""));
	}

	@Test
	public void getHexStringGivesTwoLowercaseDigitsAByte() {
		// -1 becomes ff and 10 becomes 0a, each zero-padded, lowercase and without a separator.
		assertEquals("ff0a", XUtilFile.getHexString(new byte[] { -1, 10 }));
	}

	@Test
	public void moveFileKeepsTheName() throws Exception {
		File file = tmp.newFile("data.csv");
		File dir = tmp.newFolder("done");
		assertTrue(XUtilFile.moveFile(file.getPath(), dir.getPath()));
		assertTrue(new File(dir, "data.csv").isFile());
		assertFalse(file.exists());
		// With the source gone, a second move reports false instead of throwing.
		assertFalse(XUtilFile.moveFile(file.getPath(), dir.getPath()));
	}

	@Test
	public void getStackTraceStartsWithMarker() {
		String trace = XUtilFile.getStackTrace(new IllegalStateException("broken"));
		assertTrue(trace.startsWith("=================>" + System.lineSeparator()));
		assertTrue(trace.contains("java.lang.IllegalStateException: broken"));
	}

	@Test
	public void getToMailAddressReadsEveryLineInOrder() throws Exception {
		File ini = tmp.newFile("sldc.ini");
		Files.write(ini.toPath(), "toMailAddress=a@example.jp\nuser=u\ntoMailAddress=b@example.jp\n".getBytes());
		// Every toMailAddress line is returned in file order, and other keys are skipped.
		assertArrayEquals(new String[] { "a@example.jp", "b@example.jp" }, XUtilFile.getToMailAddress(ini.getPath()));
		Files.write(ini.toPath(), "user=u\n".getBytes());
		// A file with no such line gives an empty array, but a missing file gives null, unlike
		// getIniValue, which gives an empty string.
		assertEquals(0, XUtilFile.getToMailAddress(ini.getPath()).length);
		assertNull(XUtilFile.getToMailAddress(new File(tmp.getRoot(), "none.ini").getPath()));
	}

}
