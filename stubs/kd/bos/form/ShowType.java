/* Stand-in for the platform: how a shown form is displayed (recorded only). */
package kd.bos.form;

public enum ShowType {
    MainNewTabPage, Modal, NonModal, Floating, InCurrentForm, InContainer, NewWindow
}
