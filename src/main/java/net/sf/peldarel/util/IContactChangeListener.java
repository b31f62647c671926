/*
 * Callback notified with a ContactChangeEvent whenever a contact changes.
 */
package net.sf.peldarel.util;

public interface IContactChangeListener {
    void onContactChanged(ContactChangeEvent event);
}
