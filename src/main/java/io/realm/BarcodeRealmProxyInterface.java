/*
 * Declares setter and getter pairs, prefixed realmSet$ and realmGet$, for five record fields:
 * format, contents, an int read count, and creation and update dates.
 */
package io.realm;

import java.util.Date;

public interface BarcodeRealmProxyInterface {

    public void realmSet$format(String format);
    public void realmSet$contents(String contents);
    public void realmSet$readTimes(int times);
    public void realmSet$createdAt(Date date);
    public void realmSet$updatedAt(Date date);

    public String realmGet$format();
    public String realmGet$contents();
    public int realmGet$readTimes();
    public Date realmGet$createdAt();
    public Date realmGet$updatedAt();
}
