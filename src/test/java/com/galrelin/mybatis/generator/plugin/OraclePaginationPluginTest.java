/*
 * Generates the example mapper twice with the plugin, compiles the generated interface into
 * target, loads it through a child class loader and registers it with a MyBatis configuration
 * built on the generator's own JDBC URL. The one-time setup fills the static session factory and
 * mapper class, then inserts five rows that every test reads. Each test reaches the mapper only by
 * reflection through call, because the generated types exist solely on that loader.
 */
package com.galrelin.mybatis.generator.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.tools.ToolProvider;

import org.apache.ibatis.datasource.unpooled.UnpooledDataSource;
import org.apache.ibatis.exceptions.PersistenceException;
import org.apache.ibatis.io.Resources;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mybatis.generator.api.MyBatisGenerator;
import org.mybatis.generator.config.xml.ConfigurationParser;
import org.mybatis.generator.internal.DefaultShellCallback;

/**
 * Runs MyBatis Generator with the plugin on example/generatorConfig.xml, compiles and loads the
 * generated mapper, and calls findAll and findAllCount on the example's H2 (Oracle mode) database.
 */
public class OraclePaginationPluginTest {

	/**
	 * Inserted in this order with IDs 1 to 5, so sorting by name gives a, b, c, d, e.
	 */
	private static final String[] NAMES = { "c", "e", "a", "d", "b" };

	private static SqlSessionFactory sessions;
	private static Class<?> mapperType;

	@BeforeClass
	public static void generateAndLoad() throws Exception {
		// generate twice, as a user regenerating does: the mapper XML is merged the second time
		org.mybatis.generator.config.Configuration config = null;
		for (int run = 0; run < 2; run++) {
			List<String> warnings = new ArrayList<String>();
			config = new ConfigurationParser(warnings).parseConfiguration(new File("example/generatorConfig.xml"));
			new MyBatisGenerator(config, new DefaultShellCallback(true), warnings).generate(null);
		}
		// Uses the config from the last run; both runs parse the same file.
		String url = config.getContext("example").getJdbcConnectionConfiguration().getConnectionURL();

		// compile the generated model and mapper interface beside the generated mapper XML
		File out = new File("target");
		// A zero return means compilation succeeded; the source path lets javac also find the
		// generated model class that ItemMapper refers to.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", out.getPath(),
				"-sourcepath", out.getPath(), "-cp", System.getProperty("java.class.path"),
				new File(out, "example/mapper/ItemMapper.java").getPath()));
		// Parented on the test's loader so MyBatis and H2 classes stay shared with the test.
		ClassLoader loader = new URLClassLoader(new URL[] { out.toURI().toURL() },
				OraclePaginationPluginTest.class.getClassLoader());
		// MyBatis resolves the mapper XML and the type names in it through this loader, which
		// alone sees target.
		Resources.setDefaultClassLoader(loader);
		mapperType = loader.loadClass("example.mapper.ItemMapper");

		Configuration configuration = new Configuration(new Environment("h2", new JdbcTransactionFactory(),
				new UnpooledDataSource("org.h2.Driver", url, "sa", "")));
		configuration.addMapper(mapperType);
		sessions = new SqlSessionFactoryBuilder().build(configuration);

		// Autocommit keeps the rows visible to the sessions each test opens later.
		try (SqlSession session = sessions.openSession(true);
				PreparedStatement insert = session.getConnection().prepareStatement(
						"insert into ITEM (ID, ITEM_NAME, PRICE) values (?, ?, ?)")) {
			for (int i = 0; i < NAMES.length; i++) {
				insert.setInt(1, i + 1);
				insert.setString(2, NAMES[i]);
				insert.setInt(3, i * 10);
				insert.executeUpdate();
			}
		}
	}

	/**
	 * Method.invoke wraps any mapper failure in InvocationTargetException, which the rejection
	 * test relies on.
	 */
	private static Object call(String method, Class<?>[] types, Object... args) throws Exception {
		try (SqlSession session = sessions.openSession()) {
			return mapperType.getMethod(method, types).invoke(session.getMapper(mapperType), args);
		}
	}

	/**
	 * Item names of the findAll page for the given page map entries.
	 */
	private static List<String> findAll(String sortName, String sortOrder, int from, int to) throws Exception {
		Map<String, Object> page = new HashMap<String, Object>();
		page.put("sortName", sortName);
		page.put("sortOrder", sortOrder);
		page.put("from", from);
		page.put("to", to);
		Map<String, Object> parms = new HashMap<String, Object>();
		parms.put("page", page);
		List<String> names = new ArrayList<String>();
		for (Object row : (List<?>) call("findAll", new Class<?>[] { Map.class }, parms)) {
			// The model class is only on the child loader, so its getter is looked up at runtime.
			names.add((String) row.getClass().getMethod("getItemName").invoke(row));
		}
		return names;
	}

	@Test
	public void findAllCountCountsEveryRow() throws Exception {
		// Passes only if the count comes back as an Integer equal to 5.
		assertEquals(NAMES.length, call("findAllCount", new Class<?>[0]));
	}

	@Test
	public void findAllReturnsRowsFromToMinusOneInSortOrder() throws Exception {
		// Ascending a,b,c,d,e with from 2 and to 4 gives rows 2 and 3, b and c; descending
		// e,d,c,b,a gives d and c; DESC is expected to work in upper case and an unknown order
		// word to sort ascending.
		assertEquals(Arrays.asList("b", "c"), findAll("itemName", "asc", 2, 4));
		assertEquals(Arrays.asList("d", "c"), findAll("itemName", "DESC", 2, 4));
		assertEquals(Arrays.asList("a", "b", "c"), findAll("itemName", "upward", 1, 4));
	}

	@Test
	public void findAllWithoutSortNameHoldsToMinusFromRows() throws Exception {
		// From 2 to 5 in an unsorted result gives rows 2, 3 and 4.
		assertEquals(3, findAll(null, null, 2, 5).size());
	}

	@Test
	public void findAllRejectsSortNameThatIsNoProperty() {
		// item_name is a column name, not a property of the model.
		InvocationTargetException failure = assertThrows(InvocationTargetException.class,
				() -> findAll("item_name", null, 1, 3));
		assertTrue(failure.getCause() instanceof PersistenceException);
		assertTrue(failure.getCause().getMessage().contains("order by"));
		// The error is expected to mention the order by clause without echoing the rejected name.
		assertFalse(failure.getCause().getMessage().contains("item_name"));
	}
}
