package net.sf.peldarel.util;

/**
 * Implemented by anything that reacts to a ContactChangeEvent.
 */
public interface IContactChangeListener {
    abstract void onContactChanged(ContactChangeEvent event);
}
