/*
 * Exercises the DiseaseDatabase singleton against a live database: class setup fills in connection
 * properties, opens a separate raw JDBC connection and calls DiseaseDatabase.connect so that
 * getInstance works in every test. Tests store studies, platforms, accession types and conversions
 * through the API under names ending in SUFFIX, then read them back through the API and check the
 * tables directly through count. Studies come from a small SOFT file that SOFTFileReader parses
 * before addStudy stores it. After each test, removeTestRows deletes the study through the API and
 * the accession, type and platform rows through update, children before parents.
 */
package edu.mitetix.compbio.disease.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.SOFTFileReader;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * DiseaseDatabase against the MariaDB server that .ci/mariadb.sh prepares (database disease, user
 * disease/disease, schema loaded). The connection settings are the system properties
 * disease.db.url, disease.db.user and disease.db.password; unset, they default to that server.
 * Every name a test stores carries a unique suffix, and the rows are removed afterwards.
 */
public class DiseaseDatabaseTest
{
  /**
   * Base-36 nanoTime gives each run its own suffix, so this run's names cannot match rows left by
   * another run, and cleanup deletes only names carrying it.
   */
  private static final String SUFFIX = "test_" + Long.toString(System.nanoTime(), 36);
  private static final String STUDY = "test study " + SUFFIX;
  /**
   * Also written into the SOFT file as !dataset_platform, so the parsed experiment details name
   * this platform.
   */
  private static final String GPL = "GPLT" + SUFFIX;
  private static final String PROBES = "test probes " + SUFFIX;
  private static final String SYMBOLS = "test symbols " + SUFFIX;
  /**
   * TYPE_A, TYPE_B and TYPE_C form the chain A -> B -> C used by the conversion tests.
   */
  private static final String TYPE_A = "test A " + SUFFIX;
  private static final String TYPE_B = "test B " + SUFFIX;
  private static final String TYPE_C = "test C " + SUFFIX;
  /**
   * Never stored, so lookups by this name take the not-found paths.
   */
  private static final String UNKNOWN = "no such name " + SUFFIX;

  /**
   * Opened once per class and used only by update and count to clean and inspect tables without
   * going through DiseaseDatabase.
   */
  private static Connection _sql;

  /**
   * Each test gets a fresh directory that is deleted afterwards, so the fixed name GDS_test.soft
   * never clashes between tests.
   */
  @Rule
  public TemporaryFolder _tmp = new TemporaryFolder();

  @BeforeClass
  public static void connect() throws Exception
  {
    // Defaults go in before any property is read, so values passed to the JVM with -D still win.
    setDefault(JDBCMySQLDiseaseDBConnection.URL_PROPERTY, "127.0.0.1/disease");
    setDefault(JDBCMySQLDiseaseDBConnection.USER_PROPERTY, "disease");
    setDefault(JDBCMySQLDiseaseDBConnection.PASSWORD_PROPERTY, "disease");
    String url = System.getProperty(JDBCMySQLDiseaseDBConnection.URL_PROPERTY);
    try {
      // The URL property holds only host and database; the JDBC scheme is prefixed here.
      _sql = DriverManager.getConnection("jdbc:mariadb://" + url,
          System.getProperty(JDBCMySQLDiseaseDBConnection.USER_PROPERTY),
          System.getProperty(JDBCMySQLDiseaseDBConnection.PASSWORD_PROPERTY));
    } catch (SQLException exp) {
      // Failing in class setup stops the whole class with this message instead of a
      // NullPointerException in each test.
      fail("No MariaDB disease database at " + url + " (start it with: bash .ci/mariadb.sh): " + exp.getMessage());
    }
    // The host the scripts name; the properties point the connection at the local server.
    DiseaseDatabase.connect("db.example/diseasedb", "dbuser", "<password>");
  }

  /**
   * Only fills a property that is unset.
   */
  private static void setDefault(String property, String value)
  {
    if (System.getProperty(property) == null)
      System.setProperty(property, value);
  }

  @After
  public void removeTestRows() throws Exception
  {
    // Runs after every test, including failed ones, so a broken test leaves no study for the next
    // one.
    DiseaseDatabase dd = DiseaseDatabase.getInstance();
    int studyID = dd.getStudyID(STUDY);
    // Repeats until getStudyID gives -1, so every study stored under STUDY is removed; assertTrue
    // turns a refused delete into a failure rather than an endless loop.
    while (studyID != -1) {
      assertTrue(dd.deleteStudy(studyID));
      studyID = dd.getStudyID(STUDY);
    }
    // DiseaseDatabase has no delete for accessions, their types and platforms.
    for (String type : new String[] {PROBES, SYMBOLS, TYPE_A, TYPE_B, TYPE_C}) {
      // Conversions are matched when either side is an accession of the type; they go first, then
      // accessions and platform assignments, and the type row last, because the earlier rows refer
      // to it.
      update("DELETE c FROM AccessionConversions c JOIN GeneAccessions a ON a.AccessionID IN (c.Accession1, c.Accession2) " +
             "JOIN GeneAccessionTypes t ON t.TypeID=a.AccessionType WHERE t.Name=?", type);
      update("DELETE a FROM GeneAccessions a JOIN GeneAccessionTypes t ON t.TypeID=a.AccessionType WHERE t.Name=?", type);
      update("DELETE s FROM PlatformGeneAccessionTypeAssignments s JOIN GeneAccessionTypes t ON t.TypeID=s.GeneAccessionTypeID WHERE t.Name=?", type);
      update("DELETE FROM GeneAccessionTypes WHERE Name=?", type);
    }
    // The platform goes after its type assignments were removed.
    update("DELETE FROM Platforms WHERE GPL=?", GPL);
  }

  @AfterClass
  public static void disconnect() throws Exception
  {
    if (_sql != null)
      _sql.close();
  }

  /**
   * Binds exactly one string parameter; try-with-resources closes the statement even when the
   * update throws.
   */
  private static void update(String sql, String arg) throws SQLException
  {
    try (PreparedStatement ps = _sql.prepareStatement(sql)) {
      ps.setString(1, arg);
      ps.executeUpdate();
    }
  }

  /**
   * Expands the single "(?)" in sql into one placeholder per id, e.g. ids [4, 9, 11] give
   * "(?,?,?)" bound as parameters 1 to 3; sql must contain "(?)" exactly once.
   */
  private static int count(String sql, List<Integer> ids) throws SQLException
  {
    // An empty list would produce "IN ()", which SQL rejects, so zero is returned without a query.
    if (ids.isEmpty())
      return 0;
    StringBuilder in = new StringBuilder();
    for (int k = 0; k < ids.size(); k++)
      in.append(k == 0 ? "?" : ",?");
    try (PreparedStatement ps = _sql.prepareStatement(sql.replace("(?)", "(" + in + ")"))) {
      for (int k = 0; k < ids.size(); k++)
        ps.setInt(k + 1, ids.get(k));
      try (ResultSet rs = ps.executeQuery()) {
        // COUNT(*) always yields one row, so a single next() is enough.
        rs.next();
        return rs.getInt(1);
      }
    }
  }

  /**
   * A small GEO data set (GDS) SOFT file as SOFTFileReader.parseData reads it: two subsets (one of an
   * unknown type), three samples, three probes.
   */
  private File writeSoftFile(String gpl) throws Exception
  {
    // Subset 1 holds two samples, which the assignment count checks; the P2 row mixes a negative,
    // a zero and an integer to check float parsing; 123456 reappears as the study's last detail
    // column.
    String soft =
        "^DATABASE = Geo\n" +
        "!Database_name = Gene Expression Omnibus (GEO)\n" +
        "^DATASET = GDS" + SUFFIX + "\n" +
        "!dataset_title = A test data set\n" +
        "!dataset_description = Three samples of three probes\n" +
        "!dataset_pubmed_id = 123456\n" +
        "!dataset_platform = " + gpl + "\n" +
        "!dataset_sample_count = 3\n" +
        "^SUBSET = GDS" + SUFFIX + "_1\n" +
        "!subset_description = control\n" +
        "!subset_sample_id = GSM1,GSM2\n" +
        "!subset_type = disease state\n" +
        "^SUBSET = GDS" + SUFFIX + "_2\n" +
        "!subset_description = odd\n" +
        "!subset_sample_id = GSM3\n" +
        "!subset_type = no such subset type\n" +
        "#ID_REF = Platform reference identifier\n" +
        "#IDENTIFIER = identifier\n" +
        "#GSM1 = Value for GSM1: control one\n" +
        "#GSM2 = Value for GSM2: control two\n" +
        "#GSM3 = Value for GSM3: odd one\n" +
        "!dataset_table_begin\n" +
        "ID_REF\tIDENTIFIER\tGSM1\tGSM2\tGSM3\n" +
        "P1\tg1\t1.5\t2.5\t3.5\n" +
        "P2\tg2\t-1.25\t0\t4\n" +
        "P3\tg3\t7\t8\t9\n";
    // No "!dataset_table_end": SOFTFileReader.parseData reads data rows up to the end of the file
    // and would store that line as a fourth probe.
    File f = _tmp.newFile("GDS_test.soft");
    // Written as UTF-8 explicitly so the result does not depend on the platform's default charset.
    Files.write(f.toPath(), soft.getBytes(StandardCharsets.UTF_8));
    return f;
  }

  private boolean addStudyFromSoft(DiseaseDatabase dd, String gpl) throws Exception
  {
    // Writes a fresh file naming gpl, then delegates.
    return addStudyFromSoft(dd, writeSoftFile(gpl), gpl);
  }

  private boolean addStudyFromSoft(DiseaseDatabase dd, File soft, String gpl) throws Exception
  {
    SOFTFileReader reader = new SOFTFileReader();
    ExtendedDataMatrix data = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
    reader.parseData(soft.getPath(), data, false);
    // These checks confirm the parse before addStudy runs, so a failure here points at the file,
    // not the database.
    assertEquals(3, data.sizeProbes());
    assertEquals(3, data.sizeConditions());
    assertEquals(gpl, reader.getExperimentDetails().getPlatform());
    assertEquals(2, reader.getSubsets().size());
    // The reader resolves !dataset_sample_organism through a taxonomy file under gagadata/; the
    // species is set here instead.
    reader.getExperimentDetails().setSpecies(TaxonomyUniverse.getHuman());
    // The file path is stored with the study and returned by getAllStudyDetails.
    return dd.addStudy(STUDY, reader.getExperimentDetails(), soft.getPath(), data, reader.getSubsets());
  }

  @Test
  public void storesListsExtractsAndDeletesAStudy() throws Exception
  {
    DiseaseDatabase dd = DiseaseDatabase.getInstance();
    // Creating the platform also creates the accession type PROBES and assigns it to the platform,
    // as the next lines check.
    dd.addPlatform(GPL, "test platform", PROBES);
    int probesType = dd.getGeneAccessionTypeByName(PROBES);
    assertNotEquals(-1, probesType);
    assertEquals(probesType, dd.getGeneAccessionTypeForPlatform(dd.getPlatformIDbyGPL(GPL)));
    // Symbols for P1 and P2; P3 has none ("---" means no mapping).
    Map<String, Set<String>> symbols = Map.of("P1", Set.of("SYM1"), "P2", Set.of("SYM2"), "P3", Set.of("---"));
    // Probe-to-symbol conversion that extractDataMatrix uses for the symbol column.
    assertTrue(dd.addGeneAccessionConversion(PROBES, SYMBOLS, symbols));

    assertTrue(addStudyFromSoft(dd, GPL));

    // Listed as DiseaseDatabase.main lists studies.
    PrintStream stdout = System.out;
    // System.out is swapped to capture what main prints.
    ByteArrayOutputStream listed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(listed, true, "UTF-8"));
    try {
      DiseaseDatabase.main(new String[0]);
    } finally {
      // Restored in finally so a throwing main does not leave output captured for later tests.
      System.setOut(stdout);
    }
    String mainOutput = listed.toString("UTF-8");
    // The captured output is the failure message, so a mismatch shows what main printed.
    assertTrue(mainOutput, mainOutput.contains("Available studies:[") && mainOutput.contains(STUDY));
    assertTrue(dd.getStudyNames().contains(STUDY));

    int studyID = dd.getStudyID(STUDY);
    assertNotEquals(-1, studyID);
    String[] details = null;
    // Searched by name because the database may hold other studies; if none matches, details stays
    // null and the array comparison fails.
    for (String[] row : dd.getAllStudyDetails())
      if (row[1].equals(STUDY))
        details = row;
    // Row layout: ID, name, taxon ID (9606, the human taxon set before addStudy), GPL, stored file
    // path, PubMed ID.
    assertArrayEquals(new String[] {String.valueOf(studyID), STUDY, "9606", GPL,
        _tmp.getRoot().getPath() + "/GDS_test.soft", "123456"}, details);

    List<Integer> profiles = dd.getStudyProfiles(studyID);
    assertEquals(3, profiles.size());
    // Profiles come back in the file's column order, GSM1 to GSM3.
    assertEquals("GSM1", dd.getProfileName(profiles.get(0)));
    assertEquals(profiles.get(2).intValue(), dd.getProfileID("GSM3", studyID));
    // The subset of the unknown type is skipped.
    List<Integer> subsets = dd.getStudySubsets(studyID);
    assertEquals(1, subsets.size());
    // Only the known subset is stored, and its two samples give two assignments.
    assertEquals(2, count("SELECT COUNT(*) FROM ProfileSubsetAssignments WHERE SubsetID IN (?)", subsets));
    assertEquals(3, dd.getStudyProbes(studyID).size());

    ExtendedDataMatrix mat = dd.extractDataMatrix(STUDY, SYMBOLS, false);
    assertArrayEquals(new String[] {"GSM1", "GSM2", "GSM3"}, mat.getConditionTitles());
    // Rows come in accession ID order, which need not be the file's order.
    assertEquals(Set.of("P1", "P2", "P3"), new HashSet<String>(mat.getProbeIds()));
    assertEquals(3, mat.sizeProbes());
    // Indices are looked up by probe id because row order is not fixed.
    int p1 = mat.getProbeIndex("P1"), p2 = mat.getProbeIndex("P2"), p3 = mat.getProbeIndex("P3");
    assertEquals("SYM1", mat.getSymbol(p1));
    assertEquals("SYM2", mat.getSymbol(p2));
    // P3 was mapped only to "---", so it gets an empty symbol.
    assertEquals("", mat.getSymbol(p3));
    assertArrayEquals(new float[] {1.5f, 2.5f, 3.5f}, mat.getDataRow(p1), 0f);
    assertArrayEquals(new float[] {-1.25f, 0f, 4f}, mat.getDataRow(p2), 0f);
    assertArrayEquals(new float[] {7f, 8f, 9f}, mat.getDataRow(p3), 0f);
    // Probes without a symbol can be left out.
    ExtendedDataMatrix withSymbols = dd.extractDataMatrix(STUDY, SYMBOLS, true);
    // The true flag drops P3, the probe without a symbol.
    assertEquals(Set.of("P1", "P2"), new HashSet<String>(withSymbols.getProbeIds()));
    assertEquals(2, withSymbols.sizeProbes());

    assertTrue(dd.deleteStudy(studyID));
    assertFalse(dd.getStudyNames().contains(STUDY));
    assertEquals(-1, dd.getStudyID(STUDY));
    // Raw counts show that deleteStudy also removed profiles, their data, subsets and assignments.
    assertEquals(0, count("SELECT COUNT(*) FROM Profiles WHERE ProfileID IN (?)", profiles));
    assertEquals(0, count("SELECT COUNT(*) FROM ProfileData WHERE ProfileID IN (?)", profiles));
    assertEquals(0, count("SELECT COUNT(*) FROM ProfileSubsets WHERE SubsetID IN (?)", subsets));
    assertEquals(0, count("SELECT COUNT(*) FROM ProfileSubsetAssignments WHERE SubsetID IN (?)", subsets));
    // A data entry that no longer exists reads as NaN.
    assertTrue(Float.isNaN(dd.getProfileDataEntry(profiles.get(0), dd.getGeneAccessionID("P1", probesType))));
  }

  @Test
  public void probeWhoseAccessionIsRefusedStopsTheImport() throws Exception
  {
    DiseaseDatabase dd = DiseaseDatabase.getInstance();
    dd.addPlatform(GPL, "test platform", PROBES);
    // GeneAccessions.Name holds 255 characters, so the accession of a longer probe id is refused.
    File soft = writeSoftFile(GPL);
    String text = new String(Files.readAllBytes(soft.toPath()), StandardCharsets.UTF_8);
    // "P3" plus 300 zeros is a 302-character probe id, too long for the accession column.
    Files.write(soft.toPath(), text.replace("\nP3\t", "\nP3" + "0".repeat(300) + "\t").getBytes(StandardCharsets.UTF_8));
    assertFalse(addStudyFromSoft(dd, soft, GPL));
    // No profile data is stored under accession ID -1.
    assertFalse(dd.getStudyProbes(dd.getStudyID(STUDY)).contains(-1));
  }

  @Test
  public void unknownStudyAndUnknownPlatform() throws Exception
  {
    DiseaseDatabase dd = DiseaseDatabase.getInstance();
    assertEquals(-1, dd.getStudyID(UNKNOWN));
    // ID -1 is the not-found value, and lookups by it give empty lists or null.
    assertTrue(dd.getStudyProfiles(-1).isEmpty());
    assertNull(dd.getProfileName(-1));
    // An unknown study extracts to an empty matrix.
    ExtendedDataMatrix mat = dd.extractDataMatrix(UNKNOWN, SYMBOLS, false);
    assertEquals(0, mat.sizeProbes());
    assertEquals(0, mat.sizeConditions());

    // A study on a platform that is not stored: addStudy stores the study row, its profiles and
    // subsets, finds no accession type for the platform and returns false.
    assertEquals(-1, dd.getPlatformIDbyGPL(GPL));
    // The platform was never added here, so GPL has no accession type.
    assertFalse(addStudyFromSoft(dd, GPL));
    int studyID = dd.getStudyID(STUDY);
    assertNotEquals(-1, studyID);
    assertEquals(-1, dd.getStudyPlatform(studyID));
    assertTrue(dd.getStudyProbes(studyID).isEmpty());
    // addStudy left the study row behind, so it is deleted explicitly.
    assertTrue(dd.deleteStudy(studyID));
    assertEquals(-1, dd.getStudyID(STUDY));
  }

  @Test
  public void convertsThroughAnIntermediateType() throws Exception
  {
    DiseaseDatabase dd = DiseaseDatabase.getInstance();
    // As scripts.DB.LoadAccessionConversion.operate: a two-column file into a conversion A -> B.
    File ab = _tmp.newFile("A2B.txt");
    // A2 maps to two B values and A3 only to "---", which stores nothing.
    Files.write(ab.toPath(), "# A to B\nA1\tB1\nA2\tB2\nA2\tB3\nA3\t---\n".getBytes(StandardCharsets.UTF_8));
    File bc = _tmp.newFile("B2C.txt");
    // B9 has no A source, and B2 has no C target.
    Files.write(bc.toPath(), "B1\tC1\nB3\tC3\nB9\tC9\n".getBytes(StandardCharsets.UTF_8));
    assertTrue(dd.addGeneAccessionConversion(TYPE_A, TYPE_B, TranslationUtilities.loadMultiMapping(ab.getPath())));
    assertTrue(dd.addGeneAccessionConversion(TYPE_B, TYPE_C, TranslationUtilities.loadMultiMapping(bc.getPath())));
    // Loading the same file again adds no pair twice.
    assertTrue(dd.addGeneAccessionConversion(TYPE_A, TYPE_B, TranslationUtilities.loadMultiMapping(ab.getPath())));
    int typeA = dd.getGeneAccessionTypeByName(TYPE_A);
    int typeB = dd.getGeneAccessionTypeByName(TYPE_B);
    int typeC = dd.getGeneAccessionTypeByName(TYPE_C);
    // Three pairs are stored (A1-B1, A2-B2, A2-B3) even after the second load, so reloading added
    // none.
    assertEquals(3, count("SELECT COUNT(*) FROM AccessionConversions c JOIN GeneAccessions a ON a.AccessionID=c.Accession1 " +
        "WHERE a.AccessionType IN (?)", List.of(typeA)));
    assertEquals(-1, dd.getGeneAccessionID("A3", typeA));

    Map<String, String> direct = dd.extractConversionTable(TYPE_A, TYPE_B);
    assertEquals(Set.of("A1", "A2"), direct.keySet());
    assertEquals("B1", direct.get("A1"));
    // The table keeps one B per A, and A2 may get either of its two.
    assertTrue(Set.of("B2", "B3").contains(direct.get("A2")));
    assertEquals("B1", dd.convertGeneAccession("A1", typeA, typeB));
    assertEquals("C3", dd.convertGeneAccession("B3", typeB, typeC));
    assertNull(dd.convertGeneAccession("B2", typeB, typeC));
    boolean listedAB = false, listedBC = false;
    for (String[] pair : dd.getAllAvailableAccessionConversions()) {
      listedAB |= pair[0].equals(TYPE_A) && pair[1].equals(TYPE_B);
      listedBC |= pair[0].equals(TYPE_B) && pair[1].equals(TYPE_C);
    }
    assertTrue(listedAB && listedBC);

    // As scripts.DB.GenerateIntermediateConversionFile.operate: A -> C through B, written to a file.
    Map<String, String> conv = dd.extractIntermediateConversionTable(TYPE_A, TYPE_B, TYPE_C);
    // A1 -> B1 -> C1 and A2 -> B3 -> C3; A2's B2 leads nowhere, and A3 has no B.
    assertEquals(Map.of("A1", "C1", "A2", "C3"), conv);
    String out = _tmp.getRoot().getPath() + "/A2C.txt";
    OutputUtilities.writeConversionMap(conv, out);
    // Round trip: the written file loads back as the same map.
    assertEquals(conv, TranslationUtilities.loadMapping(out));
  }

  @Test
  public void unknownAccessionTypeGivesNoTable() throws Exception
  {
    DiseaseDatabase dd = DiseaseDatabase.getInstance();
    assertTrue(dd.addGeneAccessionConversion(TYPE_A, TYPE_B, Map.of("A1", Set.of("B1"))));
    assertEquals(-1, dd.getGeneAccessionTypeByName(UNKNOWN));
    // An unknown type name gives null, while known types without conversions give an empty table.
    assertNull(dd.extractConversionTable(UNKNOWN, TYPE_B));
    assertNull(dd.extractConversionTable(TYPE_A, UNKNOWN));
    assertNull(dd.extractIntermediateConversionTable(UNKNOWN, TYPE_A, TYPE_B));
    assertNull(dd.extractIntermediateConversionTable(TYPE_A, UNKNOWN, TYPE_B));
    assertNull(dd.extractIntermediateConversionTable(TYPE_A, TYPE_B, UNKNOWN));
    // Known types without a conversion between them give an empty table.
    assertTrue(dd.extractConversionTable(TYPE_B, TYPE_A).isEmpty());
    // Target type -1 gives null.
    assertNull(dd.convertGeneAccession("A1", dd.getGeneAccessionTypeByName(TYPE_A), -1));
  }

  @Test
  public void addedListenerHearsEventsUntilRemoved() throws Exception
  {
    DiseaseDatabase dd = DiseaseDatabase.getInstance();
    final List<Object> heard = new ArrayList<Object>();
    DatabaseListener dl = new DatabaseListener() {
      public void filterChanged(DatabaseEvent event) {}
      public void objectInserted(DatabaseEvent event) { heard.add(event.getSource()); }
      public void objectUpdated(DatabaseUpdateEvent event) {}
      public void objectDeleted(DatabaseEvent event) {}
    };
    dd.addDatabaseListener(dl);
    // Fires an event straight through the listeners handler, with the study name as source.
    dd.getListenersHandler().objectInserted(new DatabaseEvent(STUDY));
    dd.removeDatabaseListener(dl);
    // Fired after removal, so the listener must not hear UNKNOWN.
    dd.getListenersHandler().objectInserted(new DatabaseEvent(UNKNOWN));
    assertEquals(List.of(STUDY), heard);
  }
}
