/*
 * Tests the symptom filters as the symptom reporter runs them: order by ranking, the CUoD and
 * reference-code drops, the range-based resource filters kept by two admin services, and the
 * blackout suppressor whose state persists across restart(). passes reports a symptom with a
 * unique description and scans the captured log for it, so each check sees only its own symptom.
 * Filter changes take effect asynchronously, so after each change the test polls passes until it
 * gives the new answer.
 */
package com.ibm.esa.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.esa.config.IConfigurationAdmin;
import com.ibm.esa.inventory.IInventoryReporter;
import com.ibm.esa.inventory.Inventory;
import com.ibm.esa.monitor.symptom.IReferenceCodeFilterAdmin;
import com.ibm.esa.monitor.symptom.IResourceFilter;
import com.ibm.esa.monitor.symptom.IResourceFilterAdmin;
import com.ibm.esa.monitor.symptom.IResourceFilterAdminCLI;
import com.ibm.esa.monitor.symptom.IResourceFilterCLI;
import com.ibm.esa.symptom.ISymptomFilter;
import com.ibm.esa.symptom.ISymptomReporter;
import com.ibm.esa.symptom.Symptom;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.junit.Test;
import org.osgi.framework.Constants;

/**
 * The symptom filters, as the symptom reporter runs them.
 */
public class SymptomFilterTest extends FrameworkTestCase {

    /**
     * Static and only ever incremented, so every description in the shared log is unique, such as
     * "symptom 7".
     */
    static int serial;

    /** Report a symptom and answer whether it passed the filters. */
    boolean passes(String system, String code, String resource) throws Exception {
        Symptom s = new Symptom("Error", system, "test");
        String description = "symptom " + (++serial);
        s.setDescription(description);
        s.setErrorCode(code);
        // With a null resource the properties are left unset; the range filters must let such a
        // symptom through.
        if (resource != null) {
            Hashtable p = new Hashtable();
            p.put(Symptom.RESOURCE_NAME, resource);
            s.setProperties(p);
        }
        // The log is scanned as soon as reportSymptom returns, so a passing symptom must already
        // be logged by then.
        service(ISymptomReporter.class).reportSymptom(s);
        // Other threads add to log, so its lock is held while iterating.
        synchronized (log) {
            for (String line : log) {
                // The trailing comma keeps "symptom 1" from matching "symptom 12".
                if (line.contains("SYMPTOM reported") && line.contains("description=" + description + ",")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Both ends of a range count as inside it; below, hdisk1 and hdisk5 are both dropped.
     */
    static Hashtable range(String begin, String end) {
        Hashtable p = new Hashtable();
        p.put("resource.filter.begin.name", begin);
        p.put("resource.filter.end.name", end);
        return p;
    }

    @Test
    public void filtersRunHighestRankingFirstAndDropCuodAndReferenceCodes() throws Exception {
        final List<String> inventories = new ArrayList<String>();
        // Each inventory is recorded as its data type and whether its first data entry is a file.
        register(IInventoryReporter.class, new IInventoryReporter() {
            public void reportInventory(Inventory inventory) {
                inventories.add(inventory.getDataType() + " " + inventory.getData()[0].isFile());
            }
        }, Constants.SERVICE_RANKING, 100);
        final List<String> seen = new ArrayList<String>();
        // Ranked 3500, this filter sits between the built-in filters, so the codes it sees show
        // which filters ran before it.
        register(ISymptomFilter.class, new ISymptomFilter() {
            public Symptom filterSymptom(Symptom symptom) {
                seen.add(symptom.getErrorCode());
                return symptom;
            }
        }, Constants.SERVICE_RANKING, 3500);

        String[] codes = service(IReferenceCodeFilterAdmin.class).getReferenceCodes();
        assertTrue(Arrays.asList(codes).contains("762-996"));
        assertTrue(passes("s1", "B1234567", null));
        assertEquals(false, passes("s1", "COD_CHANGED", null));
        // COD_CHANGED never reaches the 3500 filter, yet it leads to exactly one cuod inventory
        // whose data is a real file.
        assertEquals(Arrays.asList("data/ibm.pseries.cuod true"), inventories);
        // 762-996 is one of the admin's reference codes: it reaches the 3500 filter and is then
        // dropped.
        assertEquals(false, passes("s1", "762-996", null));
        // the CUoD filter (4000) runs before this one (3500), the reference codes (3000) after it
        assertEquals(Arrays.asList("B1234567", "762-996"), seen);
    }

    @Test
    public void resourceFiltersAreKeptThroughTheAdminAndDropTheirRange() throws Exception {
        IResourceFilterAdmin admin = service(IResourceFilterAdmin.class);
        IResourceFilter filter = admin.createFilter(range("hdisk1", "hdisk5"));
        // Creation takes effect asynchronously, so the test polls for the filter before using it.
        waitFor(() -> admin.getFilter(filter.getFilterId()) != null);
        // A second filter with the same range is refused with null, so only one filter is listed.
        assertNull(admin.createFilter(range("hdisk1", "hdisk5")));
        assertEquals(1, admin.listFilters("(resource.filter.begin.name=hdisk1)").length);
        // hdisk0 sorts before hdisk1 and hdisk6 after hdisk5, so only the middle three names fall
        // inside the range.
        assertTrue(!passes("s1", "B1", "hdisk1") && !passes("s1", "B1", "hdisk3") && !passes("s1", "B1", "hdisk5"));
        assertTrue(passes("s1", "B1", "hdisk0") && passes("s1", "B1", "hdisk6") && passes("s1", "B1", null));

        // Narrowing the range to hdisk3 through hdisk4 lets hdisk1 pass; deleting the filter then
        // lets hdisk3 pass.
        assertTrue(admin.updateFilter(admin.getFilter(filter.getFilterId()), range("hdisk3", "hdisk4")));
        waitFor(() -> passes("s1", "B1", "hdisk1"));
        assertTrue(admin.deleteFilter(admin.getFilter(filter.getFilterId())));
        waitFor(() -> passes("s1", "B1", "hdisk3"));

        IResourceFilterAdminCLI cli = service(IResourceFilterAdminCLI.class);
        Hashtable p = range("sda", "sdc");
        // The CLI admin also stores the OS type and platform. Listing by platform finds the
        // filter, and getOSType reads back linux.
        p.put("resource.filter.os", "linux");
        p.put("resource.filter.platform", "x86_64");
        IResourceFilterCLI f = cli.createFilter(p);
        waitFor(() -> cli.getFilter(f.getFilterId()) != null);
        assertNull(cli.createFilter(p));
        assertEquals("linux", cli.listFilters("(resource.filter.platform=x86_64)")[0].getOSType());
        // sdb lies between sda and sdc and is dropped, while sdd lies after sdc and passes.
        assertTrue(!passes("s1", "B1", "sdb") && passes("s1", "B1", "sdd"));
        assertTrue(cli.deleteFilter(cli.getFilter(f.getFilterId())));
        waitFor(() -> passes("s1", "B1", "sdb"));
    }

    void waitForBlackout() throws Exception {
        // getServiceReferences answers null while no service matches, so the wait ends once a
        // filter with blackout.enable=true is registered.
        waitFor(() -> context.getServiceReferences(ISymptomFilter.class.getName(), "(blackout.enable=true)") != null);
    }

    @Test
    public void theSuppressorDropsRepeatsWithinTheBlackoutAcrossARestart() throws Exception {
        // Before any blackout is configured, two different codes on s1 both pass.
        assertTrue(passes("s1", "B1", null) && passes("s1", "B2", null));
        Hashtable p = new Hashtable();
        p.put("blackout.enable", Boolean.TRUE);
        // The 2.1 s sleep below is chosen to outlast this blackout.
        p.put("blackout.interval", 2);
        p.put("blackout.interval.units", 1);
        service(IConfigurationAdmin.class).getConfiguration("com.ibm.esa.monitor.impl.symptom.ErrorSuppressor").update(p);
        waitForBlackout();
        // s2's first symptom passes, and a later one on s2 with another code is dropped. s3 is
        // unaffected, and ElectronicService.Test still passes on s2.
        assertTrue(passes("s2", "B1", null));
        assertEquals(false, passes("s2", "B2", null));
        assertTrue(passes("s3", "B2", null));
        assertTrue(passes("s2", "ElectronicService.Test", null));
        // The suppressor keeps its state in Error.state under the data area, and s2's blackout is
        // still in force after restart().
        assertTrue(new File(data, ".metadata/.plugins/com.ibm.esa.monitor/Error.state").isFile());

        restart();
        waitForBlackout();
        assertEquals(false, passes("s2", "B3", null));
        Thread.sleep(2100);
        assertTrue(passes("s2", "B3", null));
    }
}
