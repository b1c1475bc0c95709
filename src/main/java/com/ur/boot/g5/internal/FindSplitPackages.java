/*
 * Detects packages exported by more than one filtered bundle. print gets PackageAdmin and walks
 * the bundles, remembering the first exporter of each package name. Every later exporter is logged
 * and, unless its package is on a fixed tolerated list, counted. A nonzero count ends in a
 * BundleException. A static switch can turn the whole check into a no-op.
 */
package com.ur.boot.g5.internal;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.packageadmin.ExportedPackage;
import org.osgi.service.packageadmin.PackageAdmin;

public class FindSplitPackages {

    /**
     * Static, so disabling affects every instance; no code here turns it back on.
     */
    private static boolean performValidation = true;

    public static void disableValidation() {
        performValidation = false;
    }

    private final Log logger;
    private final BundleContext bundleContext;
    private int totalNewlyDiscovered = 0;
    /**
     * Maps each package name to the first bundle seen exporting it; it persists across calls to
     * print on the same instance.
     */
    private Map<String, Bundle> packages = new HashMap<>();

    public FindSplitPackages(final Log logger, final BundleContext bundleContext) {
        this.logger = logger;
        this.bundleContext = bundleContext;
    }

    public void print() throws BundleException {
        if (!performValidation) {
            return;
        }
        ServiceReference ref = bundleContext.getServiceReference(PackageAdmin.class.getName());
        PackageAdmin pa = (PackageAdmin) bundleContext.getService(ref);
        logger.log("Identifying Split Packages");
        for (Bundle bundle : bundleContext.getBundles()) {
            if(isURBundle(bundle)) {
                // May return null when the bundle exports nothing, which validateExportedPackages
                // handles.
                final ExportedPackage[] exports = pa.getExportedPackages(bundle);
                validateExportedPackages(packages, bundle, exports);
            }
        }
        // Example: bundles A and B both export com.ur.x, giving a count of 1, so this throws with
        // MANIFEST_ERROR.
        if (totalNewlyDiscovered > 0) {
            throw new BundleException("New Split Packages found: " + totalNewlyDiscovered, BundleException.MANIFEST_ERROR);
        }
    }

    private void validateExportedPackages(Map<String, Bundle> packages, Bundle bundle, ExportedPackage[] exports) {
        if (exports == null) {
            return;
        }
        for (final ExportedPackage each : exports) {
            if (!packages.containsKey(each.getName())) {
                // The first exporter stays recorded, so three exporters of one package produce two
                // log entries and a count of 2.
                packages.put(each.getName(), bundle);
            } else {
                logSplitPackage(packages, bundle, each);
            }
        }
    }

    private void logSplitPackage(Map<String, Bundle> packages, Bundle bundle, ExportedPackage each) {
        logger.log("Split package detected!\n  " + each + "\n  " + bundle + " " + bundle.getSymbolicName() + "\n  " + packages.get(each.getName()) + " " + packages.get(each.getName()).getSymbolicName());
        // These split packages are known and tolerated.
        if (!"com.ur.i18n".equals(each.getName()) && !"com.ur.resources".equals(each.getName()) && !"com.ur.urcap.api.domain.value".equals(each.getName())){
            totalNewlyDiscovered++;
        }
    }

    /**
     * The same filter as the activator's, so validation covers exactly the bundles that get
     * started.
     */
    private boolean isURBundle(final Bundle bundle) {
    	return bundle.getSymbolicName() != null && !bundle.getSymbolicName().endsWith("boot-g5") && bundle.getSymbolicName().startsWith("com.ur.") && bundle.getLocation().startsWith("reference:file:bundle" + File.separator) && ! bundle.getLocation().startsWith("reference:file:bundle" + File.separator + "urcaps" + File.separator);
    }

}
