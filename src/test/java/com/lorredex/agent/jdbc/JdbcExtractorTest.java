/*
 * Runs JdbcExtractor inside the test JVM by filling the static DataInterface.data before each test
 * with mode 0, empty query and script lists, a new workspace and an in-memory H2 database. Each
 * test writes one q.sql into a named folder of a temp directory and sets a schedule carrying the
 * given parameters. It then calls extract and compares the lines of q.sql.csv in the folder
 * extract returns.
 */
package com.lorredex.agent.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lorredex.agent.DataInterface;
import com.lorredex.agent.types.Database;
import com.lorredex.agent.types.DatabaseJava;
import com.lorredex.agent.types.ETLParameters;
import com.lorredex.agent.types.SQLParameters;
import com.lorredex.agent.types.Schedule;
import com.lorredex.agent.types.ScheduleJava;
import com.lorredex.agent.types.WorkspaceJava;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The query rules of a properties run: month split, DATE_MASK and parameter replacement, on H2.
 * No upload URL is set, so the privilege check makes no call.
 */
class JdbcExtractorTest {

	@TempDir
	Path queries;

	@BeforeEach
	void configure() throws Exception {
		// DataInterface.data is shared static state, so it is reset here to keep one test's
		// queries, scripts and schedule out of the next.
		DataInterface.setMode(0);
		DataInterface.data.queries.clear();
		DataInterface.data.scripts.clear();
		DataInterface.data.workspace = new WorkspaceJava();
		// Going through toURI gives a plain file path, where URL.getPath would keep percent
		// escapes such as %20.
		String h2 = new File(org.h2.Driver.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		DataInterface.data.database = new DatabaseJava(new Database("org.h2.Driver", h2, "jdbc:h2:mem:extrator", "sa", ""));
	}

	List<String> extract(String folder, String query, SQLParameters... params) throws Exception {
		Files.createDirectories(queries.resolve(folder));
		Files.writeString(queries.resolve(folder).resolve("q.sql"), query);
		DataInterface.data.schedule = new ScheduleJava(new Schedule(null, null, null, null, List.of(params),
				List.<ETLParameters>of(), true, null, null, null, null, null));
		DataInterface.data.schedule.setQueryFolder(queries.toString());

		File csvDir = new JdbcExtractor().extract();

		return Files.readAllLines(csvDir.toPath().resolve("q.sql.csv"));
	}

	@Test
	void monthlyQueryRunsForEveryMonthBetweenTheMaskedDates() throws Exception {
		List<String> rows = extract("mensal", "SELECT '<<START_DATE>>' AS INICIO, '<<FINAL_DATE>>' AS FIM",
				new SQLParameters("START_DATE", "'15/12/2023'", true),
				new SQLParameters("FINAL_DATE", "'01/02/2024'", true),
				new SQLParameters("DATE_MASK", "dd/MM/yyyy", true));

		// The expected rows need the start 15/12/2023, read with DATE_MASK, moved back to 1
		// December. They need one row per month through February 2024 (29 days, a leap year), and
		// each date written as yyyyMMdd without the quotes of the parameter value.
		assertEquals(List.of("\"INICIO\",\"FIM\"", "\"20231201\",\"20231231\"", "\"20240101\",\"20240131\"", "\"20240201\",\"20240229\""), rows);
	}

	@Test
	void fullQueryGetsParameterValuesAsTheyAre() throws Exception {
		List<String> rows = extract("completa", "SELECT <<START_DATE>> AS A, <<start_date>> AS B, <<Minimo>> AS C, '<<MINIMO>>' AS D",
				new SQLParameters("START_DATE", "'2024-01-15'", true),
				new SQLParameters("Minimo", "15", true));

		// The expected row needs <<START_DATE>> and <<start_date>> both to get '2024-01-15' with
		// its quotes kept, so A and B are SQL strings. <<Minimo>> must become 15, while
		// '<<MINIMO>>' stays literal text.
		assertEquals(List.of("\"A\",\"B\",\"C\",\"D\"", "\"2024-01-15\",\"2024-01-15\",\"15\",\"<<MINIMO>>\""), rows);
	}
}
