/*
 * Checks the pom.xml in the working directory against remote Maven repositories and stops the
 * program when anything in it is out of date. Each direct dependency and build plugin with a
 * resolvable version is looked up in a remote maven-metadata.xml file: the first repository is
 * tried, then the second on any non-200 status, and the highest listed version is taken. Outdated
 * entries are collected into one message, and a single IllegalArgumentException is thrown after
 * every entry has been visited. Network failures for one entry are printed and that entry is
 * skipped. One static HttpClient serves every request.
 */
package io.github.syvilin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLStreamException;

import org.apache.maven.api.model.Build;
import org.apache.maven.api.model.Dependency;
import org.apache.maven.api.model.Model;
import org.apache.maven.api.model.Plugin;
import org.apache.maven.artifact.versioning.ComparableVersion;
import org.apache.maven.model.v4.MavenStaxReader;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("Duplicates")
public class PomVersionChecker {
    /**
     * Reused by every metadata request, across all calls to check.
     */
    private static final HttpClient client = HttpClient.newHttpClient();

    public static void check() {
        // Paths.get("") is the JVM's working directory, so a launch from /work reads
        // /work/pom.xml.
        File pomFile = Paths.get("").toAbsolutePath().resolve("pom.xml").toFile();
        Model model;
        try {
            model = loadModel(pomFile);
        } catch (IOException | XMLStreamException e) {
            // A missing or malformed POM aborts the check before any network request.
            throw new RuntimeException(e);
        }
        boolean outdated = false;
        StringBuilder message = new StringBuilder();
        // Only the model's own dependencies list is visited; dependency management entries are
        // not.
        for (Dependency dependency : model.getDependencies()) {
            try {
                String groupId = dependency.getGroupId();
                String artifactId = dependency.getArtifactId();
                String currentVersion = resolveVersion(model, dependency.getVersion());
                // Entries with no version, or with a placeholder that is still unresolved, are
                // skipped without a request.
                if (currentVersion == null || currentVersion.isBlank()) continue;

                String latestVersion = getLatestVersion(groupId, artifactId);
                if (latestVersion != null) {

                    ComparableVersion current = new ComparableVersion(currentVersion);
                    ComparableVersion latest = new ComparableVersion(latestVersion);

                    // ComparableVersion orders numerically, so "1.10" beats "1.9"; only a strictly
                    // newer latest version counts.
                    if (latest.compareTo(current) > 0) {
                        outdated = true;
                        message.append(String.format(
                                "Dependency: %s:%s%nCurrent: %s%nLatest:  %s%n%n", groupId, artifactId, currentVersion, latestVersion
                        ));
                    }
                }
            } catch (IOException | InterruptedException e) {
                // The entry is treated as up to date, and the loop goes on to the next one.
                System.err.println("Error checking dependency: " + e.getMessage());
            }
        }

        Build build = model.getBuild();
        if (build != null && build.getPlugins() != null) {
            for (Plugin plugin : build.getPlugins()) {
                try {
                    // Maven's default plugin group is used when a plugin omits its groupId.
                    String groupId = plugin.getGroupId() != null ? plugin.getGroupId() : "org.apache.maven.plugins";
                    String artifactId = plugin.getArtifactId();
                    String currentVersion = resolveVersion(model, plugin.getVersion());
                    if (currentVersion == null || currentVersion.isBlank()) continue;

                    String latestVersion = getLatestVersion(groupId, artifactId);
                    // Plugins are compared as text, ignoring case, not by version order, so any
                    // difference from the latest version flags the plugin.
                    if (latestVersion != null && !currentVersion.equalsIgnoreCase(latestVersion)) {
                        outdated = true;
                        message.append(String.format(
                                "Plugin: %s:%s%nCurrent: %s%nLatest:  %s%n%n", groupId, artifactId, currentVersion, latestVersion
                        ));
                    }
                } catch (IOException | InterruptedException e) {
                    System.err.println("Error checking plugin: " + e.getMessage());
                }
            }
        }
        if (outdated) {
            // Each outdated entry appears as its own block in the message, followed by a blank
            // line.
            throw new IllegalArgumentException("Please update plugins/dependencies to launch the program" + System.lineSeparator() + message);
        }
    }

    private static Model loadModel(File pomFile) throws IOException, XMLStreamException {
        MavenStaxReader staxReader = new MavenStaxReader();
        try (InputStream is = new FileInputStream(pomFile)) {
            return staxReader.read(is);
        }
    }

    // Resolve ${...} properties from model (only models single-level properties)
    private static String resolveVersion(Model model, String version) {
        if (version == null) return null;
        // Only placeholders whose key exists in the POM properties are replaced; a version that
        // still holds one, such as "${project.version}", resolves to null and its entry is skipped.
        if (version.contains("${")) {
            // The lazy group stops at the first '}', so "${a}-${b}" yields the keys a and b; with
            // lib.version=2.1, "${lib.version}" becomes "2.1".
            Pattern p = Pattern.compile("\\$\\{(.+?)}");
            Matcher m = p.matcher(version);
            while (m.find()) {
                String key = m.group(1);
                String value = model.getProperties().get(key);
                if (value != null) {
                    version = version.replace("${" + key + "}", value);
                }
            }
        }
        return version.contains("${") ? null : version;
    }

    @Nullable
    private static String getLatestVersion(@NotNull String groupId, String artifactId) throws IOException, InterruptedException {
        String groupPath = groupId.replace(".", "/");
        // The dots in the groupId become path segments, so "com.example":"lib" maps to
        // <base>/com/example/lib/maven-metadata.xml; the base can be set with the
        // pomversionchecker.central property.
        String url = String.format("%s/%s/%s/maven-metadata.xml", System.getProperty("pomversionchecker.central", "https://repo1.maven.org/maven2"), groupPath, artifactId);

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .timeout(Duration.ofSeconds(5))
                .GET()
                .build();

        // This blocks for up to 5 seconds; a timeout surfaces as an IOException that the caller
        // catches.
        HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());

        if (response.statusCode() != 200) {

            // The fallback base can be overridden with the pomversionchecker.jitpack property.
            url = String.format("%s/%s/%s/maven-metadata.xml", System.getProperty("pomversionchecker.jitpack", "https://jitpack.io"), groupPath, artifactId);

            request = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .timeout(Duration.ofSeconds(5))
                    .GET()
                    .build();

            response = client.send(request, HttpResponse.BodyHandlers.ofString());

            if (response.statusCode() != 200) {
                System.err.println("Failed to fetch version metadata for: " + groupId + ":" + artifactId);
                // Null makes the caller skip this entry without flagging it.
                return null;
            }
        }

        // The body is scanned as text, and every <version> element in it is a candidate.
        Matcher matcher = Pattern.compile("<version>([^<]+)</version>").matcher(response.body());
        String latest = null;
        ComparableVersion latestVersion = null;

        while (matcher.find()) {
            String version = matcher.group(1);
            if (version == null || version.isBlank()) continue;

            ComparableVersion cv;
            try {
                // A leading v or V is dropped only for comparison, so "v1.2" ranks as "1.2" but is
                // returned as "v1.2".
                String normalise = version.startsWith("v") || version.startsWith("V") ? version.substring(1) : version;
                cv = new ComparableVersion(normalise);
            } catch (Exception e) {
                System.err.println("Skipped unparsable version: " + version);
                continue;
            }

            // A running maximum keeps the first of any equal versions; for 1.9 then 1.10, the
            // result is 1.10.
            if (latestVersion == null || cv.compareTo(latestVersion) > 0) {
                latestVersion = cv;
                latest = version;
            }
        }
        // Null when the body holds no usable <version> element.
        return latest;
    }
}
