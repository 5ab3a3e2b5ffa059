package org.corebounce;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.RetentionPolicy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.corebounce.collections.CollectionUtilities;
import org.corebounce.collections.LRUList;
import org.corebounce.collections.RefList;
import org.corebounce.io.IOUtilities;
import org.corebounce.io.XFile;
import org.corebounce.util.ArrayUtilities;
import org.corebounce.util.EnumUtilities;
import org.corebounce.util.TextUtilities;
import org.corebounce.zip7.ArchiveDatabase;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CorebounceUtilitiesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void refListSetGrowsAndKeepsComponentType() {
		RefList<CharSequence> l = new RefList<CharSequence>(CharSequence.class);
		l.set(2, "c");
		assertEquals(3, l.size());
		assertNull(l.get(0));
		assertEquals("c", l.get(2));
		assertEquals(CharSequence.class, l._getArray().getClass().getComponentType());
	}

	@Test
	public void enumValueOfGivesNullForUnknownName() {
		assertEquals(RetentionPolicy.CLASS, EnumUtilities.valueOf(RetentionPolicy.class, "CLASS"));
		assertNull(EnumUtilities.valueOf(RetentionPolicy.class, "class"));
	}

	@Test
	public void catReturnsNewSet() {
		EnumSet<RetentionPolicy> shared = EnumSet.of(RetentionPolicy.SOURCE);
		EnumSet<RetentionPolicy> r = CollectionUtilities.cat(shared, RetentionPolicy.RUNTIME);
		assertEquals(EnumSet.of(RetentionPolicy.SOURCE, RetentionPolicy.RUNTIME), r);
		assertEquals(EnumSet.of(RetentionPolicy.SOURCE), shared);
	}

	@Test
	public void lruUsedMovesEqualContentToHeadAndDropsOldest() {
		LRUList<char[]> l = new LRUList<char[]>(2);
		l.used("ab".toCharArray());
		l.used("cd".toCharArray());
		l.used("ab".toCharArray());
		assertEquals(2, l.size());
		assertEquals("ab", new String(l.get(0)));
		l.used("ef".toCharArray());
		assertEquals("ef", new String(l.get(0)));
		assertEquals("ab", new String(l.get(1)));
	}

	@Test
	public void arraysKeepComponentType() {
		CharSequence[] a = { "a", "b" };
		assertEquals(CharSequence[].class, ArrayUtilities.append(a, "c").getClass());
		assertEquals(CharSequence[].class, ArrayUtilities.prepend("c", a).getClass());
		assertArrayEquals(new Object[] { "b" }, ArrayUtilities.remove(a, 0));
		assertArrayEquals(new Object[] { "a" }, ArrayUtilities.remove(a, (CharSequence) "b"));

		String[] r = { "a", "b", "c", "d" };
		ArrayUtilities.rotateArrayRange(r, 0, 3, 1);
		assertArrayEquals(new String[] { "c", "a", "b", "d" }, r);
	}

	@Test
	public void permutationsGiveTypedCartesianProduct() {
		List<String> seen = new ArrayList<String>();
		for (CharSequence[] p : ArrayUtilities.permutations(new CharSequence[][] { { "a", "b" }, { "x", "y", "z" } })) {
			assertEquals(CharSequence[].class, p.getClass());
			seen.add(p[0] + "" + p[1]);
		}
		assertEquals(Arrays.asList("ax", "ay", "az", "bx", "by", "bz"), seen);
		assertFalse(ArrayUtilities.permutations(new String[][] { { "a" }, {} }).iterator().hasNext());
	}

	@Test
	public void unescapeAsSourceString() {
		assertEquals("a\"b\\c\nd\te'\u00e9\0A", TextUtilities.unescapeAsSourceString("a\\\"b\\\\c\\nd\\te\\'\\u00e9\\0\\101"));
		assertEquals("C:\\data", TextUtilities.unescapeAsSourceString("C:\\data"));
	}

	@Test
	public void xFileHasValueEquality() {
		File dir = tmp.getRoot();
		XFile a = XFile.get(new File(dir, "x.cga"));
		XFile b = XFile.get(XFile.get(dir.getPath()), "x.cga");
		assertNotSame(a, b);
		assertEquals(a, b);
		assertEquals(a.hashCode(), b.hashCode());
		assertEquals(XFile.get(dir), a.getParentFile());
	}

	@Test
	public void save7ZipFileWritesArchiveReadableByCommonsCompress() throws IOException {
		File base = tmp.newFolder("rpk");
		new File(base, "rules").mkdirs();
		Files.write(new File(base, "rules/a.cgb").toPath(), "cgb".getBytes("UTF-8"));
		Files.write(new File(base, ".resolvemap.xml").toPath(), "<x/>".getBytes("UTF-8"));
		File archive = new File(tmp.getRoot(), "out.rpk");
		final List<String> subTasks = new ArrayList<String>();
		final int[] work = new int[2];
		IOUtilities.save7ZipFile(new NullProgressMonitor() {
			public void beginTask(String name, int total) { work[0] = total; }
			public void subTask(String name) { subTasks.add(name); }
			public void worked(int w) { work[1] += w; }
		}, archive, base, ArchiveDatabase.Compress.UNCOMPRESSED, new File[] { base });

		assertEquals(Arrays.asList(".resolvemap.xml", "rules", "rules/a.cgb"), subTasks);
		assertEquals(3, work[0]);
		assertEquals(3, work[1]);
		try (SevenZFile z = SevenZFile.builder().setFile(archive).get()) {
			List<String> names = new ArrayList<String>();
			for (SevenZArchiveEntry e = z.getNextEntry(); e != null; e = z.getNextEntry()) {
				names.add(e.getName());
				if (e.getName().equals("rules/a.cgb")) assertEquals("cgb", new String(z.getInputStream(e).readAllBytes(), "UTF-8"));
			}
			assertEquals(subTasks, names);
		}
	}
}
