/*
 * Subclasses receive the run's Environment once, at construction, and keep its logger in a field
 * of their own.
 */
package jp.gr.java_conf.koto.notavacc;

/**
 * Base class of the processing steps. Each step reports through the logger of its environment.
 */
public abstract class Module {

    protected final Environment environment;

    protected final Logger logger;

    protected Module(Environment environment) {
        this.environment = environment;
        this.logger = environment.logger;
    }
}
