/*
 * One unit of work, run through execute, which may throw any exception.
 */
package com.dalretra.gsc.teleporter;

public interface Command {
    void execute() throws Exception;
}
