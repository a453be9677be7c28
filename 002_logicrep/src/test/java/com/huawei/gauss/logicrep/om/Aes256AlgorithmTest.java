/*
 * Checks that copyDir from a folder that does not exist still leaves the target folder in place,
 * since list() must return an array, but copies nothing into it.
 */
package com.huawei.gauss.logicrep.om;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Copying the native library's platform folder.
 */
public class Aes256AlgorithmTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void missingPlatformFolderCopiesNothing() throws Exception {
        File target = new File(tmp.getRoot(), "Win64");
        new Aes256Algorithm().copyDir(new File(tmp.getRoot(), "missing").getPath(), target.getPath());
        assertEquals(0, target.list().length);
    }
}
