/* Stand-in for the platform: the open style of a shown form. */
package kd.bos.form;

public class OpenStyle {
    private ShowType showType = ShowType.MainNewTabPage;

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }
}
