/*
 * Drives the checker end to end: each test writes maven-metadata.xml files and a pom.xml into a
 * temporary folder, runs test.Test, and checks the exit code and the captured text. The server is
 * started before each test and stopped after it, and run reads its port. The handler bumps
 * requests on every hit, so a test can show that no lookup was made.
 */
package io.github.syvilin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the program's start, test.Test, in a child JVM against a local server that serves
 * maven-metadata.xml files from {@code repo/central} and {@code repo/jitpack}.
 */
class PomVersionCheckerTest {
    @TempDir
    Path temp;
    private HttpServer server;
    /**
     * Counts every request the handler sees during one test; only
     * missingOrMalformedPomStopsBeforeAnyLookup reads it.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private String output;

    @BeforeEach
    void startServer() throws IOException {
        // Port 0 lets the system pick a free port, which run later reads back through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            // A request for /central/g/one/maven-metadata.xml maps to
            // temp/repo/central/g/one/maven-metadata.xml.
            Path file = temp.resolve("repo" + exchange.getRequestURI().getPath()).normalize();
            byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : new byte[0];
            // A missing file and an empty file both get 404; a length of -1 tells the server no
            // body follows.
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
    }

    /**
     * groupPath is already slash-separated, for example org/apache/maven/plugins. Versions are
     * written in the order given.
     */
    private void metadata(String repo, String groupPath, String artifactId, String... versions) throws IOException {
        StringBuilder xml = new StringBuilder("<metadata><versioning><versions>");
        for (String version : versions) xml.append("<version>").append(version).append("</version>");
        Path file = temp.resolve("repo/" + repo + "/" + groupPath + "/" + artifactId + "/maven-metadata.xml");
        Files.createDirectories(file.getParent());
        Files.writeString(file, xml.append("</versions></versioning></metadata>"));
    }

    /** Writes pom.xml (unless null) into a fresh folder, runs test.Test there and returns its exit code. */
    private int run(String pom) throws Exception {
        // createDirectories does not fail if the folder exists, so a second run in one test reuses
        // it.
        Path dir = Files.createDirectories(temp.resolve("work"));
        if (pom != null) Files.writeString(dir.resolve("pom.xml"), pom);
        String root = "http://127.0.0.1:" + server.getAddress().getPort();
        // The child uses the same Java binary and class path as the test, so test.Test resolves,
        // and its two properties point both repositories at the local server.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"),
                "-Dpomversionchecker.central=" + root + "/central",
                "-Dpomversionchecker.jitpack=" + root + "/jitpack", "test.Test")
                .directory(dir.toFile()).redirectErrorStream(true).start();
        // All output is read before waitFor, and platform line separators become \n so the
        // assertions can match exact text.
        output = new String(process.getInputStream().readAllBytes()).replace(System.lineSeparator(), "\n");
        return process.waitFor();
    }

    private static String pom(String dependencies, String plugins) {
        return "<project><modelVersion>4.0.0</modelVersion><groupId>t</groupId><artifactId>t</artifactId><version>1</version>"
                + "<properties><one.version>1.9</one.version></properties>"
                + "<dependencies>" + dependencies + "</dependencies><build><plugins>" + plugins + "</plugins></build></project>";
    }

    /**
     * A null groupId or version leaves that element out entirely.
     */
    private static String entry(String kind, String groupId, String artifactId, String version) {
        return "<" + kind + ">" + (groupId == null ? "" : "<groupId>" + groupId + "</groupId>")
                + "<artifactId>" + artifactId + "</artifactId>"
                + (version == null ? "" : "<version>" + version + "</version>") + "</" + kind + ">";
    }

    @Test
    void outdatedEntriesAreReported() throws Exception {
        // The versions are not in order: the expected latest is 1.10, not the last entry 1.2 or
        // the string-wise largest 1.9.
        metadata("central", "g", "one", "1.9", "1.10", "1.2");
        metadata("central", "g", "two", "1.0.0");
        metadata("central", "g", "three", "9.0");
        metadata("central", "g", "four", "1.0");
        metadata("central", "org/apache/maven/plugins", "p", "1.0");
        // A placeholder that the POM's properties don't hold, such as the project version, is skipped.
        int exit = run(pom(entry("dependency", "g", "one", "${one.version}") + entry("dependency", "g", "two", "1.0")
                + entry("dependency", "g", "three", null) + entry("dependency", "g", "four", "${project.version}"),
                entry("plugin", null, "p", "2.0") + entry("plugin", "g", "four", "${missing}")));

        assertNotEquals(0, exit);
        // The plugin written without a groupId is reported as org.apache.maven.plugins:p. It is
        // reported even though its current 2.0 is above the latest 1.0.
        assertTrue(output.contains("java.lang.IllegalArgumentException: Please update plugins/dependencies to launch the program\n"
                + "Dependency: g:one\nCurrent: 1.9\nLatest:  1.10\n\n"
                + "Plugin: org.apache.maven.plugins:p\nCurrent: 2.0\nLatest:  1.0\n"), output);
        // Version 1.0 is not reported against 1.0.0, and an entry without a version is not
        // reported either.
        assertFalse(output.contains("g:two") || output.contains("g:three") || output.contains("g:four"), output);
    }

    @Test
    void currentPomPasses() throws Exception {
        metadata("central", "g", "one", "1.0", "1.9");
        metadata("central", "g", "p", "2.0-beta");
        // The expected exit code of 0 shows that 2.0-BETA passes against the listed 2.0-beta.
        assertEquals(0, run(pom(entry("dependency", "g", "one", "${one.version}"), entry("plugin", "g", "p", "2.0-BETA"))));
        // Success prints nothing at all.
        assertEquals("", output);
    }

    @Test
    void jitPackIsAskedWhenCentralLacksTheArtifact() throws Exception {
        metadata("jitpack", "com/github/u", "lib", "1.0", "2.1");
        int exit = run(pom(entry("dependency", "com.github.u", "missing", "1.0")
                + entry("dependency", "com.github.u", "lib", "1.5"), ""));

        assertNotEquals(0, exit);
        // The artifact found in neither repository is reported as a fetch failure, and lib is
        // still checked after it.
        assertTrue(output.contains("Failed to fetch version metadata for: com.github.u:missing\n"), output);
        assertTrue(output.contains("Dependency: com.github.u:lib\nCurrent: 1.5\nLatest:  2.1\n"), output);
    }

    @Test
    void missingOrMalformedPomStopsBeforeAnyLookup() throws Exception {
        assertNotEquals(0, run(null));
        assertTrue(output.contains("java.lang.RuntimeException: java.io.FileNotFoundException"), output);
        assertNotEquals(0, run("<project><dependencies>"));
        assertTrue(output.contains("java.lang.RuntimeException: com.ctc.wstx.exc.WstxEOFException"), output);
        // Neither a missing POM nor a malformed one reaches the server.
        assertEquals(0, requests.get());
    }
}
