/*
 * Bundles the two values every module needs; Main builds one per run, and Module copies its logger
 * into each processing step.
 */
package jp.gr.java_conf.koto.notavacc;

import java.io.File;

/**
 * The parameters of one run: the logger that every module reports through, and the grammar file
 * being processed.
 */
public final class Environment {

    public final Logger logger;

    public final File processingFile;

    public Environment(Logger logger, File processingFile) {
        this.logger = logger;
        this.processingFile = processingFile;
    }
}
