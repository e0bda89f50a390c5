/*
 * Robolectric tests of file logging. MLog calls at or above the level must reach the log file
 * opened at start-up, and a later initialize with level 2 must keep debug calls out.
 * SectionFileStrategy must name files by time and replace a file when forced or when it is
 * deleted. LocalFilePrinter must report each file it opens and refuse an empty directory.
 */
package com.my.base.base.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.my.base.base.FileStorageUtils;
import com.my.base.base.logger.printer.LocalFilePrinter;
import com.my.base.base.logger.printer.filestrategy.SectionFileStrategy;

import org.cocos2dx.lua.AppActivity;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MLogTest {

	@Rule
	public TemporaryFolder mTemp = new TemporaryFolder();

	@Before
	public void startApp() {
		Robolectric.buildActivity(AppActivity.class).setup();
	}

	private static String readLogs(File dir) throws Exception {
		StringBuilder text = new StringBuilder();
		for (File file : dir.listFiles()) {
			// Each file must be named log_ plus four digits and four groups of _ and two digits,
			// then .txt.
			assertTrue(file.getName(), file.getName().matches("log_\\d{4}(_\\d{2}){4}\\.txt"));
			text.append(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		}
		return text.toString();
	}

	@Test
	public void callsAtOrAboveTheLevelAreWrittenToTheLogFile() throws Exception {
		// Start-up has already initialized MLog with this logs directory, so the calls below land
		// in it.
		File logs = FileStorageUtils.getInstance().getDir(false, "logs");
		MLog.info("Tag", "value %d", 7);
		MLog.error("Tag", "bad", new IllegalStateException("x"));
		String text = readLogs(logs);
		// The start-up line shows the file was opened during MyApplication's onCreate.
		assertTrue(text, text.contains("I/: [main] MyApplication: onCreate()!\n"));
		assertTrue(text, text.matches("(?s).*I/: \\[main\\] Tag: value 7\n.*"));
		// The stack trace starts on the line after the message.
		assertTrue(text, text.contains("E/: [main] Tag: bad\njava.lang.IllegalStateException: x\n\tat "));

		File quiet = mTemp.newFolder();
		MLog.LogOptions options = new MLog.LogOptions();
		// Level 2 is info, so the debug call below is dropped.
		options.logLevel = 2;
		MLog.initialize(quiet.getPath(), options);
		MLog.debug("Tag", "hidden");
		assertFalse(readLogs(quiet).contains("hidden"));
	}

	@Test
	public void sectionFileIsNamedByMinuteAndReplacedWhenForcedOrDeleted() throws Exception {
		SectionFileStrategy strategy = new SectionFileStrategy();
		strategy.updatePath(mTemp.getRoot().getPath(), "p");
		SimpleDateFormat format = new SimpleDateFormat(SectionFileStrategy.LOG_DATE_WITH_MINUTE_FORMAT_STR);
		// The expected name is built before and after getFile, so the test passes even when the
		// minute changes in between.
		String before = "p_" + format.format(new Date()) + ".txt";
		File first = strategy.getFile();
		String after = "p_" + format.format(new Date()) + ".txt";
		assertTrue(first.getName(), first.getName().equals(before) || first.getName().equals(after));
		assertTrue(first.exists());

		// assertNotSame checks only that a different File object came back.
		File forced = strategy.createNewFileForce();
		assertNotSame(first, forced);

		assertTrue(forced.delete());
		File current = forced;
		// Deletion may not be noticed at once, so getFile is called up to 151 times until it
		// returns another file.
		for (int i = 0; i <= 150 && current == forced; i++) {
			current = strategy.getFile();
		}
		assertNotSame(forced, current);
		assertTrue(current.exists());
	}

	@Test
	public void printerTellsItsListenerOfEachNewFileAndRefusesAnEmptyPath() throws Exception {
		LocalFilePrinter printer = new LocalFilePrinter();
		List<String> changes = new ArrayList<String>();
		printer.setListener(changes::add);
		printer.updatePath(mTemp.getRoot().getPath(), "p");
		printer.log("I/:", 0, "main", "Tag", null, "one");
		printer.flush(true);
		// After one log and a flush(true), two notices are expected, and the last one is the path
		// now in use.
		assertEquals(2, changes.size());
		assertEquals(printer.getCurrentLogFilePath(), changes.get(1));

		// An empty directory path is refused with a RuntimeException.
		assertThrows(RuntimeException.class, () -> printer.updatePath("", "p"));
	}
}
