/* Stand-in for the platform: listener of hyperlink cells of a grid. */
package kd.bos.form.events;

public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent e);
}
