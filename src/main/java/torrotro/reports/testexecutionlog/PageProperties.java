/*
 * Mutable holder describing one report page: a page type and an item type as strings, an entry id,
 * a list of DbEntry items, and two paths; nothing in it reads, checks or derives these values.
 */
package torrotro.reports.testexecutionlog;

import java.nio.file.Path;
import java.util.List;

import torrotro.reports.reporterV2.db.DbEntry;

public class PageProperties {

    private String pageType;
    private int pageEntryId;
    private List<DbEntry> pageItems;
    private String pageItemsType;
    private Path basePath;
    private Path itemPath;

    /**
     * Stores each argument as given; the list is kept by reference, so later changes the caller
     * makes to it are visible through getPageItems.
     */
    public PageProperties(String pageType, int pageEntryId, List<DbEntry> pageItems, String pageItemsType, Path basePath, Path itemPath) {
        this.pageType = pageType;
        this.pageEntryId = pageEntryId;
        this.pageItems = pageItems;
        this.pageItemsType = pageItemsType;
        this.basePath = basePath;
        this.itemPath = itemPath;
    }

    public String getPageType() {
        return pageType;
    }

    public void setPageType(String pageType) {
        this.pageType = pageType;
    }

    public int getPageEntryId() {
        return pageEntryId;
    }

    /**
     * The parameter is named pageEntry but sets the entry id field.
     */
    public void setPageEntryId(int pageEntry) {
        this.pageEntryId = pageEntry;
    }

    public List<DbEntry> getPageItems() {
        return pageItems;
    }

    /**
     * Replaces the stored list reference without making a copy.
     */
    public void setPageItems(List<DbEntry> pageItems) {
        this.pageItems = pageItems;
    }

    public String getPageItemsType() {
        return pageItemsType;
    }

    public void setPageItemsType(String pageItemsType) {
        this.pageItemsType = pageItemsType;
    }

    public Path getBasePath() {
        return basePath;
    }

    public void setBasePath(Path basePath) {
        this.basePath = basePath;
    }

    public Path getItemPath() {
        return itemPath;
    }

    public void setItemPath(Path itemPath) {
        this.itemPath = itemPath;
    }

}
