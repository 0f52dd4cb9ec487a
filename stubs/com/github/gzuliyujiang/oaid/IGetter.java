/*
 * Stand-in (stubs/): the OAID library's result callback, which no registry here serves.
 */
package com.github.gzuliyujiang.oaid;

public interface IGetter {

    void onOAIDGetComplete(String result);

    void onOAIDGetError(Exception error);
}
