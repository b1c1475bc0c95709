/*
 * Boots the bundle set and reports the platform generation. Start registers the generation
 * service, installs every file under the bundle directory (recursing into subdirectories, in path
 * order), checks the installed bundles for split packages, and then starts the filtered bundles. A
 * split-package failure throws before any bundle is started. Stop stops the same filtered set,
 * then unregisters the service and stops the log.
 */
package com.ur.boot.g5.internal;

import com.ur.polyscope.platform.api.GenerationService;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.ServiceRegistration;

public class Activator implements BundleActivator {

	private Log logger;
	/**
	 * Kept so that stop can unregister the service it registered in start.
	 */
	private ServiceRegistration<GenerationService> generationServiceRegistration;

	public void start(final BundleContext bundleContext) throws Exception {
		logger = new Log(bundleContext);

		generationServiceRegistration = bundleContext.registerService(GenerationService.class, new GenerationServiceImpl(), null);

		installBundles(bundleContext);
		// Throws BundleException when new split packages are found, so start aborts before
		// startBundles runs.
		validateBundles(bundleContext);

		startBundles(bundleContext);
	}

	private void installBundles(final BundleContext bundleContext) throws IOException, BundleException {
		File bundleDirectory = getBundleDirectory();
        installBundleDirectory(bundleContext, bundleDirectory);
	}

    private void validateBundles(final BundleContext bundleContext) throws BundleException {
        new FindSplitPackages(logger, bundleContext).print();
    }

    private void startBundles(final BundleContext bundleContext) throws BundleException {
		for (Bundle bundle : bundleContext.getBundles()) {
			if(isURBundle(bundle)) {
				logger.log("Starting bundle: " + bundle);
				bundle.start();
			}
		}
	}

	public void stop(BundleContext bundleContext) throws Exception {
		for (Bundle bundle : bundleContext.getBundles()) {
			if(isURBundle(bundle)) {
				logger.log("Stopping bundle: " + bundle);
				bundle.stop();
			}
		}
		generationServiceRegistration.unregister();
		logger.stop();
	}

	private static boolean isURBundle(Bundle bundle) {
		// The null check comes first so the later string tests never see a null name. The location
		// must sit directly under the bundle directory but not under its urcaps subdirectory. For
		// example, "reference:file:bundle/a.jar" passes, while
		// "reference:file:bundle/urcaps/a.jar" fails (shown with "/" as the separator).
		return bundle.getSymbolicName() != null && !bundle.getSymbolicName().endsWith("boot-g5") && bundle.getSymbolicName().startsWith("com.ur.") && bundle.getLocation().startsWith("reference:file:bundle" + File.separator) && ! bundle.getLocation().startsWith("reference:file:bundle" + File.separator + "urcaps" + File.separator);
	}

	File getBundleDirectory() throws MalformedURLException {
		// "file:bundle" is relative, so getFile yields "bundle", which resolves against the
		// process working directory.
		return new File(new URL("file:bundle").getFile());
	}

	private void installBundleDirectory(final BundleContext bundleContext, File dir) throws IOException, BundleException {
	    File[] files = dir.listFiles();
        if (files != null) {
            List<File> bundles = Arrays.asList(files);
            // Sorting by absolute path gives a fixed install order; directories are ordered among
            // plain files by the same comparison.
            Collections.sort(bundles, new FileNameComparator());
            for (File bundle : bundles) {
                tryInstallBundle(bundleContext, bundle);
            }
        }
	}

    private void tryInstallBundle(final BundleContext bundleContext, File bundle) throws IOException, BundleException {
        if (bundle.isDirectory()) {
            logger.log("Installing bundles for: " + bundle);
            installBundleDirectory(bundleContext, bundle);
        } else {
            try {
                // The location is the prefix plus the relative path, which is the form isURBundle
                // later matches on.
                bundleContext.installBundle("reference:file:" + bundle.getPath());
                logger.log("      - " + bundle.getName());
            } catch(BundleException e) {
                logger.log("FAIL  - " + bundle.getName() + ". Bundle exception: " + e.toString());
                // A failure under a .urcaps path is logged and skipped; any other failure stops
                // installation.
                if (shouldRethrow(bundle)) {
                    throw e;
                }
            }
        }
    }

    private boolean shouldRethrow(File bundle) throws IOException {
        // The canonical path resolves links and relative parts before the check.
        return !bundle.getCanonicalPath().contains(".urcaps");
    }

    private static class FileNameComparator implements Comparator<File>, Serializable {
        static final long serialVersionUID = 42L;
        @Override
        public int compare(File o1, File o2) {
            return o1.getAbsolutePath().compareTo(o2.getAbsolutePath());
        }
    }

}
