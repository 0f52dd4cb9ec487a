/*
 * Stand-in (stubs/): a small working replacement of the DSBridge library's return-value callback,
 * which no registry here serves. Written from this project's callers only.
 */
package wendu.dsbridge;

public interface OnReturnValue {

    void onValue(String retValue);
}
