package com.lorredex.agent;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * Interface for GoodData agent collector
 *
 *<p>This interface provides method definitions for processes that produce a set of files
 * to be compressed and uploaded to GoodData.</p>
 */
public interface Collector {

    /**
     * Registers each file of the directory that matches the wildcard, under its own name.
     */
    void add(String directory, String wildcard) throws IOException;

    /**
     * Registers each file of the directory that matches the wildcard, under its own name.
     */
    void add(File directory, String wildcard) throws IOException;

    Map<File, String> collect() throws IOException, Exception;

    /**
     * Returns name of main file
     *
     * @return Name of main file
     */
    public String getMainFile();

}
