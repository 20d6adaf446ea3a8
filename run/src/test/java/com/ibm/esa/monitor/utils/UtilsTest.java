/*
 * Tests the utils library's helpers that need no framework. The subjects are mementos in XML and
 * in memory, journal snapshots and logfile replay, typed and Base64 properties, zip, checksums,
 * running processes, platform and network lookups, bean reflection, ids, machine-type parsing,
 * paths, listener chains, a run queue, file copying and text output. Every test stands alone, and
 * each file it writes goes into a new temporary directory from tmp(). The process tests call sh
 * and echo, so they need a Unix shell.
 */
package com.ibm.esa.monitor.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.CRC32;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Assume;
import org.junit.Test;
import org.w3c.dom.Document;

/**
 * The utils library's purposes that need no framework, with the slips that
 * were mended in them.
 */
public class UtilsTest {

    /**
     * Each call makes a new directory, so tests do not see each other's files.
     */
    File tmp() throws Exception {
        return Files.createTempDirectory("utils").toFile();
    }

    @Test
    public void xmlMementosRoundTripThroughAFile() throws Exception {
        // The tree holds two top-level item children, the first with its own nested item. getChild
        // must answer the first, and getChildren only the two direct children.
        XMLMemento root = XMLMemento.createWriteRoot("root");
        IMemento child = root.createChild("item");
        child.setInt("n", 7);
        // "a<b" and "text & more" contain characters that XML must escape; the round trip must
        // return them unchanged.
        child.setString("s", "a<b");
        // An empty attribute must read back as "" rather than as the default.
        child.setString("empty", "");
        child.setText("text & more");
        child.createChild("item").setInt("n", 1);
        root.createChild("item").setInt("n", 2);
        File f = new File(tmp(), "m.xml");
        root.write(f);
        IMemento read = XMLMemento.createReadRoot(f).getChild("item");
        IMemento[] items = XMLMemento.createReadRoot(f).getChildren("item");
        assertEquals(2, items.length);
        assertEquals(2, items[1].getInt("n", 0));
        assertEquals(7, read.getInt("n", 0));
        assertEquals("a<b", read.getString("s"));
        assertEquals("text & more", read.getText());
        assertEquals(3, read.getLong("missing", 3L));
        assertEquals("dflt", read.getString("missing", "dflt"));
        assertEquals("", read.getString("empty", "dflt"));
    }

    @Test
    public void memoryMementoNumbersAnswerTheDefaultForAMissingKey() {
        MemoryMemento m = new MemoryMemento("m");
        m.setInt("i", 1);
        assertEquals(1, m.getInt("i", 0));
        assertEquals(5, m.getInt("missing", 5));
        assertEquals(6L, m.getLong("missing", 6L));
        assertEquals(1.5f, m.getFloat("missing", 1.5f), 0f);
        assertEquals(2.5d, m.getDouble("missing", 2.5d), 0d);
    }

    @Test
    public void mementoHelperSnapshotsAndRecoversTypedProperties() {
        // The map holds an Integer, a String, a Calendar and a null value, and each must come back
        // with its type. A Hashtable accepts no null values, so recovering into one must also
        // leave "none" absent.
        Map map = new HashMap();
        map.put("count", 3);
        map.put("name", "x");
        Calendar c = Calendar.getInstance();
        map.put("when", c);
        map.put("none", null);
        XMLMemento root = XMLMemento.createWriteRoot("props");
        MementoHelper.snapshot(root, map);
        Map back = MementoHelper.recover(root, null);
        assertEquals(3, back.get("count"));
        assertEquals("x", back.get("name"));
        assertEquals(c.getTimeInMillis(), ((Calendar) back.get("when")).getTimeInMillis());
        assertNull(back.get("none"));
        assertNull(MementoHelper.recover(root, new Hashtable()).get("none"));
    }

    /** Keeps its updates as a list; snapshots hold the whole list. */
    static class ListHandler implements JournalHandler {
        final List<String> items = new ArrayList<String>();

        /**
         * Each stored string becomes the text of its own item child, in list order.
         */
        public void takeSnapshot(IMemento memento) {
            for (String s : items) {
                memento.createChild("item").setText(s);
            }
        }

        /**
         * Recovery appends rather than replaces, so a recovering handler must start empty.
         */
        public void recoverSnapshot(IMemento memento) {
            for (IMemento m : memento.getChildren("item")) {
                items.add(m.getText());
            }
        }

        /**
         * The update is applied to items and also written as the memento's text, which applyUpdate
         * reads back during replay.
         */
        public void recordUpdate(IMemento memento, Object update) {
            items.add((String) update);
            memento.setText((String) update);
        }

        public void applyUpdate(IMemento memento) {
            items.add(memento.getText());
        }
    }

    @Test
    public void journalReplaysLogfilesInNumberOrderAndNumbersNewOnesAfterThem() throws Exception {
        File dir = tmp();
        // another journal in the same folder, whose updates are only in logfiles
        new JournalFile(dir, "other", new ListHandler()).recordUpdate("o0");
        // This journal has only a logfile and no snapshot, and recovery must still replay o0.
        ListHandler other = new ListHandler();
        new JournalFile(dir, "other", other).recoverSnapshot();
        assertEquals(Arrays.asList("o0"), other.items);

        ListHandler h = new ListHandler();
        JournalFile journal = new JournalFile(dir, "jobs", h);
        journal.takeSnapshot();
        List<String> expected = new ArrayList<String>();
        // If the twelve updates span logfiles numbered past 9, replay must go by number, because
        // text order would put 10 before 2.
        for (int i = 0; i < 12; i++) {
            journal.recordUpdate("u" + i);
            expected.add("u" + i);
        }

        ListHandler recovered = new ListHandler();
        JournalFile again = new JournalFile(dir, "jobs", recovered);
        again.recoverSnapshot();
        assertEquals(expected, recovered.items);
        // An update after recovery must be numbered after the existing logfiles, so the third
        // recovery replays u0 to u12 in order.
        again.recordUpdate("u12");
        expected.add("u12");

        ListHandler third = new ListHandler();
        new JournalFile(dir, "jobs", third).recoverSnapshot();
        assertEquals(expected, third.items);

        // The snapshot folds every update into jobs.snapshot; afterwards exactly one logfile is
        // left.
        again.takeSnapshot();
        assertEquals(1, dir.listFiles((d, n) -> n.endsWith(".logfile")).length);

        // a snapshot that stopped after its first write leaves the pre-snapshot behind
        Files.copy(new File(dir, "jobs.snapshot").toPath(), new File(dir, "jobs.snapshot1").toPath());
        // Recovery must accept the leftover jobs.snapshot1, and u13 recorded afterwards must
        // replay after all the earlier updates.
        JournalFile fourth = new JournalFile(dir, "jobs", new ListHandler());
        fourth.recoverSnapshot();
        fourth.recordUpdate("u13");
        expected.add("u13");
        ListHandler fifth = new ListHandler();
        new JournalFile(dir, "jobs", fifth).recoverSnapshot();
        assertEquals(expected, fifth.items);
    }

    @Test
    public void propertyHelperKeepsTypedValuesAndBase64Bytes() throws Exception {
        Properties p = new Properties();
        PropertyHelper.setInt(p, "i", 42);
        PropertyHelper.setBoolean(p, "b", true);
        // The bytes 0, 1 and 255 form the 24 bits 000000 000000 011111 111111, which Base64 writes
        // as "AAH/", checked below.
        PropertyHelper.setBytes(p, "bytes", new byte[] { 0, 1, (byte) 255 });
        p.setProperty("list", "a, b,c");
        p.setProperty("gaps", "a,,c");
        // A value that is not valid Base64 reads back as the null default rather than throwing.
        p.setProperty("bad", "not base64!");
        File f = new File(tmp(), "p.properties");
        PropertyHelper.store(p, f);
        Properties q = PropertyHelper.load(f);
        assertEquals(42, PropertyHelper.getInt(q, "i", 0));
        assertTrue(PropertyHelper.getBoolean(q, "b", false));
        assertEquals("AAH/", q.getProperty("bytes"));
        assertArrayEquals(new byte[] { 0, 1, (byte) 255 }, PropertyHelper.getBytes(q, "bytes", null));
        assertNull(PropertyHelper.getBytes(q, "bad", null));
        // Without keeping empties, items are trimmed, so "a, b,c" gives a, b and c. With true, the
        // empty field in "a,,c" stays as "".
        assertEquals(Arrays.asList("a", "b", "c"), PropertyHelper.getCommaDelimList(q, "list", false));
        assertEquals(Arrays.asList("a", "", "c"), PropertyHelper.getCommaDelimList(q, "gaps", true));
        assertEquals(Arrays.asList("a", "", "c"), PropertyHelper.getCommaDelimList("a,,c", true));
        assertEquals(Arrays.asList("a", "c"), PropertyHelper.getCommaDelimList("a,,c", false));
    }

    @Test
    public void zipUtilsCompressStringsAndArchiveFiles() throws Exception {
        String text = "inventory data inventory data";
        // A string must survive compression to bytes and back.
        assertEquals(text, ZipUtils.byteArrayToString(ZipUtils.stringToByteArray(text)));
        File dir = tmp();
        File a = new File(dir, "a.txt");
        File b = new File(dir, "b.txt");
        Files.write(a.toPath(), "AA".getBytes());
        // b.txt holds compressed output and a.txt plain text, so isGZipFile must tell them apart
        // by content, since both end in .txt.
        Files.write(b.toPath(), ZipUtils.compress("B".getBytes()));
        assertTrue(ZipUtils.isGZipFile(b));
        assertFalse(ZipUtils.isGZipFile(a));
        File zip = new File(dir, "x.zip");
        // Each archived file's entry is named by its bare file name.
        ZipUtils.createZipArchive(zip, Arrays.asList(a, b));
        ZipFile z = new ZipFile(zip);
        assertNotNull(z.getEntry("a.txt"));
        assertNotNull(z.getEntry("b.txt"));
        z.close();
    }

    @Test
    public void checksumsOfAFile() throws Exception {
        File f = new File(tmp(), "c");
        Files.write(f.toPath(), "abc".getBytes());
        CRC32 crc = new CRC32();
        crc.update("abc".getBytes());
        assertEquals(crc.getValue(), ChecksumHelper.computeCRC32(f));
        // The expected value is the MD5 of the three bytes "abc". The result is lowercased first,
        // so either case is accepted.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", ChecksumHelper.computeMD5Checksum(f).toLowerCase());
    }

    @Test(timeout = 60000)
    public void commandsRunAndReportTheirOutputExitAndErrors() throws Exception {
        assertEquals("hi", CmdExecHelper.getCommandOutput(new String[] { "echo", "hi" }).trim());
        // A command that cannot be started must leave an error on the result rather than throw.
        CmdExecResult missing = CmdExecHelper.execute(new String[] { "/no/such/command" }, true, 5000);
        assertNotNull(missing.getError());

        // The shell writes to both streams and exits with 3: the nonzero exit makes isSuccess
        // false, and both texts are kept.
        ExecResult r = ExecCommand.runCommand(new String[] { "sh", "-c", "echo out; echo err >&2; exit 3" });
        assertEquals(3, r.getExitValue());
        assertFalse(r.isSuccess());
        assertEquals("out", r.getOutput().trim());
        assertEquals("err", r.getError().trim());
        // more error text than a pipe holds, written before the output ends
        ExecResult big = ExecCommand.runCommand(new String[] { "sh", "-c", "head -c 200000 /dev/zero >&2; echo done" });
        assertEquals("done", big.getOutput().trim());
        assertEquals(200000, big.getError().length());

        File script = new File(tmp(), "s.sh");
        Files.write(script.toPath(), "#!/bin/sh\necho script ran\n".getBytes());
        ExecResult s = ExecUnixCommand.runUnixCommand(script.getAbsolutePath());
        assertTrue(s.isSuccess());
        assertEquals("script ran", s.getOutput().trim());

        // join(5000) waits at most 5 s before the return code is read.
        NativeProcessThread t = new NativeProcessThread(new String[] { "sh", "-c", "exit 4" }, true);
        t.start();
        t.join(5000);
        assertEquals(4, t.getReturnCode());
        // The trimmed output must read "a b", the two arguments separated by a space.
        NativeProcessThread shell = new NativeProcessThread(new String[] { "echo", "a", "b" }, "/bin/sh", true);
        shell.start();
        shell.join(5000);
        assertEquals("a b", shell.getStdOutput().trim());
    }

    @Test
    public void debianIsFoundByItsVersionFile() throws Exception {
        File version = new File("/etc/debian_version");
        // On machines without /etc/debian_version the test is skipped rather than failed. The
        // release must equal the file's trimmed text.
        Assume.assumeTrue(version.isFile());
        assertTrue(LinuxDistribution.DEBIAN.isCurrent());
        assertEquals(new String(Files.readAllBytes(version.toPath())).trim(), LinuxDistribution.DEBIAN.getRelease());
    }

    @Test
    public void netHelperKnowsTheLoopback() throws Exception {
        assertTrue(NetHelper.isLocalHost("localhost"));
        // The address answered for localhost must count as the same host as the name.
        assertTrue(NetHelper.sameIp("localhost", NetHelper.getHostIp("localhost")));
        assertNotNull(NetHelper.getLocalHostName());
    }

    public static class Bean {
        private String name;
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public int twice(Integer i) { return 2 * i; }
    }

    @Test
    public void beanHelperSetsGetsAndInvokes() throws Exception {
        Bean bean = new Bean();
        Map m = new HashMap();
        m.put("Name", "disk");
        // Bean has no property for "Unknown", and populate must skip that key without failing; the
        // key "Name" sets the name property.
        m.put("Unknown", "ignored");
        BeanHelper.populate(bean, m);
        assertEquals("disk", BeanHelper.getProperty(bean, "Name"));
        // invoke passes 4 as the Integer argument of twice, which answers 8.
        assertEquals(8, BeanHelper.invoke(bean, "twice", new Object[] { 4 }));
    }

    @Test
    public void guidsAreUniqueAndKeepTheirExternalForm() {
        Guid a = Guid.createGuid();
        Guid b = Guid.createGuid();
        assertFalse(a.equals(b));
        // Parsing a Guid's external form must give an equal Guid.
        assertEquals(a, new Guid(a.toExternalForm()));
    }

    @Test
    public void machineTypeAndModelAreParsed() {
        // "9117MMA" splits into the four-character type 9117 and the model MMA.
        IbmMachineTypeModel mtm = new IbmMachineTypeModel("9117MMA");
        assertEquals("9117", mtm.getMachineType());
        assertEquals("MMA", mtm.getMachineModel());
        // Only the bracketed text of "x-[1234ABC]" is parsed, giving type 1234. "12345" has no
        // model, so it gives an empty model here and is rejected in strict mode.
        assertEquals("1234", new IbmMachineTypeModel("x-[1234ABC]").getMachineType());
        assertEquals("", new IbmMachineTypeModel("12345").getMachineModel());
        try {
            new IbmMachineTypeModel("12345", true);
            fail("a short model was taken in strict mode");
        } catch (IllegalArgumentException e) {
            // ill-formed
        }
    }

    @Test
    public void abstractPathsResolveAndSplit() {
        // Joining "/a/b/" and "/c" gives "/a/b/c", with a single slash where they meet.
        AbstractPath p = new AbstractPath("/a/b/", "/c");
        assertEquals("/a/b/c", p.getPath());
        assertEquals("c", p.getName());
        assertEquals("/a/b", p.getParent());
        assertTrue(p.isAbsolute());
        assertEquals(new AbstractPath("/a/b"), p.getParentEntry());
        // The strings "Aa" and "BB" share one String hash code, 65*31+97 = 66*31+66 = 2112, yet
        // the two paths must not be equal.
        assertFalse(new AbstractPath("Aa").equals(new AbstractPath("BB")));
        // With a null parent, the path is the child alone.
        assertEquals("a", new AbstractPath((String) null, "a").getPath());
    }

    @Test
    public void listenerChainsYieldAndRemoveQualifiedListeners() {
        EventListenerChain chain = new EventListenerChain();
        chain.addListener("plain");
        chain.addListener("qualified", "q");
        List all = new ArrayList();
        for (Iterator i = chain.listeners(); i.hasNext();) {
            all.add(i.next());
        }
        assertEquals(Arrays.asList("plain", "qualified"), all);
        // Only the qualifier "other" is accepted, so the listener qualified with "q" is left out
        // while the unqualified one is still yielded.
        Iterator other = chain.listeners(q -> "other".equals(q));
        assertTrue(other.hasNext());
        assertEquals("plain", other.next());
        assertFalse(other.hasNext());

        // Removing a listener by itself also removes one that was added with a qualifier.
        chain.removeListener("qualified");
        chain.removeListener("plain");
        assertTrue(chain.isEmpty());
    }

    @Test
    public void fifoQueueRunsInOrderAndEndsOnClose() throws Exception {
        // Items must run in the order added, on the queue's own thread. The loop below polls for
        // up to 5 s until all five have run.
        RunnableFifoQueue queue = new RunnableFifoQueue("fifo");
        final List<Integer> ran = Collections.synchronizedList(new ArrayList<Integer>());
        queue.start();
        for (int i = 0; i < 5; i++) {
            final int n = i;
            queue.add(() -> ran.add(n));
        }
        long end = System.currentTimeMillis() + 5000;
        while (ran.size() < 5 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(Arrays.asList(0, 1, 2, 3, 4), ran);
        // close must end the queue's thread, which join then finds finished within 5 s.
        queue.close();
        queue.join(5000);
        assertFalse(queue.isAlive());
    }

    @Test
    public void fileCopiesCreateMissingFilesOnly() throws Exception {
        File dir = tmp();
        File source = new File(dir, "source");
        Files.write(source.toPath(), "new".getBytes());
        File target = new File(dir, "sub/target");
        // copy creates the missing sub directory and answers the number of bytes copied: 3 for
        // "new".
        assertEquals(3, FileCopyHelper.copy(target, source.toURI().toURL()));
        assertEquals("new", new String(Files.readAllBytes(target.toPath())));
        Files.write(target.toPath(), "kept".getBytes());
        // sync leaves an existing target untouched, so "kept" remains, and still answers true.
        assertTrue(FileCopyHelper.sync(target, source.toURI().toURL()));
        assertEquals("kept", new String(Files.readAllBytes(target.toPath())));
    }

    @Test
    public void textHelpersPadLinesAndWriteTheDom() throws Exception {
        StringWriter sw = new StringWriter();
        PrintHelper.dots(new PrintWriter(sw, true), "abc", "post", 8);
        assertEquals("abc . . post", sw.toString().trim());

        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new org.xml.sax.InputSource(new StringReader("<a x=\"1\"><b>t&amp;u</b><c/><d><![CDATA[<raw>]]></d></a>")));
        StringWriter out = new StringWriter();
        // The printed XML must keep the escaped ampersand, the self-closed empty element and the
        // CDATA section as written.
        DOMWriter w = new DOMWriter(out, false);
        w.print(doc.getDocumentElement());
        String xml = out.toString();
        assertTrue(xml, xml.contains("<a x=\"1\">") && xml.contains("<b>t&amp;u</b>") && xml.contains("<c/>")
            && xml.contains("<d><![CDATA[<raw>]]></d>"));
    }
}
