/*
 * Checks the built boot jar end to end by running it inside a fresh Felix framework for each case.
 * Each test writes small manifest-only bundles into ./bundle, then installs and starts the boot
 * jar. It then asserts on the resulting bundle states, on the exception that start throws, or on
 * the GenerationService registration. clean runs before every test and stopFramework after it, so
 * every test must call installBoot at least once. A second installBoot call stops the earlier
 * framework first, so later assertions see only the new framework.
 */
package com.ur.boot.g5.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ur.polyscope.platform.api.GenerationService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import org.apache.felix.framework.FrameworkFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.launch.Framework;

/**
 * Starts the built boot-g5 jar in Felix, set up as conf/config.properties sets the launcher, with
 * ./bundle of the working directory filled by each test.
 */
class BootIT {

    private Framework framework;

    @BeforeEach
    void clean() throws IOException {
        if (new File("bundle").exists()) {
            try (Stream<Path> files = Files.walk(Path.of("bundle"))) {
                // Reverse path order puts each file before its parent directory, so every
                // directory is already empty when it is deleted; the bundle directory itself goes
                // last.
                files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
    }

    @AfterEach
    void stopFramework() throws Exception {
        framework.stop();
        // Waits at most 10000 ms for the framework to finish stopping before the next test builds
        // a new one.
        framework.waitForStop(10000);
    }

    @Test
    void startsComUrBundlesAndRegistersG5() throws Exception {
        bundle("a.jar", "com.ur.a", "com.ur.a");
        bundle("sub/b.jar", "com.ur.b", "com.ur.b");
        bundle("other.jar", "org.other", "org.other");
        // com.ur.cap sits under urcaps and is expected not active even though its name starts with
        // com.ur, just like the top-level org.other.
        bundle("urcaps/cap.jar", "com.ur.cap", "com.ur.cap");
        installBoot().start();
        assertEquals(Bundle.ACTIVE, state("com.ur.a"));
        assertEquals(Bundle.ACTIVE, state("com.ur.b"));
        assertNotEquals(Bundle.ACTIVE, state("org.other"));
        assertNotEquals(Bundle.ACTIVE, state("com.ur.cap"));
        BundleContext context = framework.getBundleContext();
        // Test and bundle share one GenerationService class because the framework exports its
        // package from the test class path.
        GenerationService service = context.getService(context.getServiceReference(GenerationService.class));
        assertEquals(GenerationService.Generation.G5, service.getGeneration());
    }

    @Test
    void installFailureIsToleratedOnlyUnderUrcaps() throws Exception {
        bundle("a.jar", "com.ur.a", "com.ur.a");
        // The file is plain text, not a zip, so installing it must fail; it is written under a
        // directory named x.urcaps.
        Files.write(file("x.urcaps/broken.jar").toPath(), "not a bundle".getBytes());
        installBoot().start();
        assertEquals(Bundle.ACTIVE, state("com.ur.a"));

        // The same broken file at the top level of bundle makes start throw, and com.ur.a in this
        // second framework then stays inactive.
        Files.move(file("x.urcaps/broken.jar").toPath(), file("broken.jar").toPath());
        assertThrows(BundleException.class, installBoot()::start);
        assertNotEquals(Bundle.ACTIVE, state("com.ur.a"));
    }

    @Test
    void untoleratedSplitPackageAbortsStart() throws Exception {
        bundle("a.jar", "com.ur.a", "com.ur.shared");
        bundle("b.jar", "com.ur.b", "com.ur.shared");
        BundleException e = assertThrows(BundleException.class, installBoot()::start);
        // The message is compared exactly, so any change to its wording or count breaks this
        // assertion.
        assertEquals("New Split Packages found: 1", e.getMessage());
        assertNotEquals(Bundle.ACTIVE, state("com.ur.a"));

        // Wipes the jars of the first case; the next installBoot replaces the framework.
        clean();
        // Two bundles exporting com.ur.i18n are expected to start despite sharing the package.
        bundle("a.jar", "com.ur.a", "com.ur.i18n");
        bundle("b.jar", "com.ur.b", "com.ur.i18n");
        installBoot().start();
        assertEquals(Bundle.ACTIVE, state("com.ur.b"));
    }

    @Test
    void disabledValidationLetsSplitPackagesPass() throws Exception {
        bundle("a.jar", "com.ur.a", "com.ur.shared");
        bundle("b.jar", "com.ur.b", "com.ur.shared");
        Bundle boot = installBoot();
        // The class is loaded through the boot bundle so the static call reaches the copy the
        // bundle itself uses, and it runs before start so the check sees it.
        boot.loadClass(FindSplitPackages.class.getName()).getMethod("disableValidation").invoke(null);
        boot.start();
        assertEquals(Bundle.ACTIVE, state("com.ur.b"));
    }

    @Test
    void stopStopsBundlesAndUnregistersService() throws Exception {
        bundle("a.jar", "com.ur.a", "com.ur.a");
        Bundle boot = installBoot();
        boot.start();
        boot.stop();
        // Stopping boot leaves com.ur.a installed and resolved rather than uninstalled.
        assertEquals(Bundle.RESOLVED, state("com.ur.a"));
        assertNull(framework.getBundleContext().getServiceReference(GenerationService.class));
    }

    /** A new framework with the built boot-g5 jar installed, not started. */
    private Bundle installBoot() throws Exception {
        if (framework != null) {
            stopFramework();
        }
        // Cleaning storage on first init drops bundles cached by earlier runs.
        framework = new FrameworkFactory().newFramework(Map.of(
                "org.osgi.framework.storage.clean", "onFirstInit",
                "org.osgi.framework.system.packages.extra", "com.ur.polyscope.platform.api"));
        framework.start();
        // The bootJar system property must hold the built jar's path; it becomes a file URI for
        // installBundle.
        return framework.getBundleContext().installBundle(new File(System.getProperty("bootJar")).toURI().toString());
    }

    private int state(String symbolicName) {
        return Arrays.stream(framework.getBundleContext().getBundles())
                .filter(bundle -> symbolicName.equals(bundle.getSymbolicName()))
                .findFirst().orElseThrow().getState();
    }

    /** Writes a bundle that holds only a manifest. */
    private static void bundle(String path, String symbolicName, String exportedPackage) throws IOException {
        Manifest manifest = new Manifest();
        Attributes attributes = manifest.getMainAttributes();
        attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        attributes.putValue("Bundle-ManifestVersion", "2");
        attributes.putValue("Bundle-SymbolicName", symbolicName);
        attributes.putValue("Export-Package", exportedPackage);
        // Closing at once writes a jar with the manifest and no other entries.
        new JarOutputStream(new FileOutputStream(file(path)), manifest).close();
    }

    private static File file(String path) {
        File file = new File("bundle", path);
        // Creates bundle and any subdirectory in the path, such as sub or urcaps.
        file.getParentFile().mkdirs();
        return file;
    }

}
