package cn.net.obrobex.qinzhoumobileoffice.b;

/**
 *@Description:
 * 文件数据项封装类（名称、地址、选中及下载状态）
 */

public class FileItem {

    private String name;
    private String url;
    private boolean selected;
    private boolean downloaded;

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    /**
     * Leaves name and url null and both flags false.
     */
    public FileItem(){

    }

    /**
     * Both flags start false; name and url have no setters, so they stay fixed.
     */
    public FileItem(String fileName, String fileUrl) {
        this.name = fileName;
        this.url = fileUrl;
    }

}
