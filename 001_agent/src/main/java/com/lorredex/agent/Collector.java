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
     * Registers an output file to be produced by running the given SQL query.
     */
    void add(String fileName, String sqlQuery) throws IOException;

    /**
     * Registers an existing file to be included under the given model name.
     */
    void add(File file, String modelName) throws IOException;

    Map<File, String> collect() throws IOException, Exception;

    /**
     * Returns name of main file
     *
     * @return Name of main file
     */
    public String getMainFile();

}
