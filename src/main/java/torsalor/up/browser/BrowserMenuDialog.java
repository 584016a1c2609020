/*
 * Builds the browser's action menu, choosing entries by the scheme of the page being shown. Web
 * pages get sharing, read-later, favorite, desktop shortcut, find and text selection. Local or
 * vault folders get info, share, copy, paste, new folder and delete, most of which open a file
 * selector first. SMB and FTP pages hand their file actions to Jcifs and Jftp. Copy and paste
 * share the static list BrowserActions.fileToBePaste, and paste uses copyFiles. Long tasks show
 * the browser's progress dialog before starting a worker thread, then hide it and reload the page
 * on every way out.
 */
package torsalor.up.browser;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.sql.Date;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import torsalor.up.action.ActionInterface;
import torsalor.up.action.ActionItem;
import torsalor.up.action.ActionRunnable;
import torsalor.action.ActionTableDialog;
import torsalor.up.action.ActionUnit;
import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.HistoryItem;
import torsalor.core.lang.TorsalorLanguage;
import torsalor.core.storage.TorsalorStorage;
import torsalor.core.transportation.PageSaver;
import torsalor.core.utilities.Utilities;
import torsalor.dialog.SingleLinePromptDialog;
import torsalor.up.R;
import torsalor.up.UpLayout;
import torsalor.up.apps.filemanager.UpFileSelector;
import torsalor.up.apps.gallery.GalleryViewer;
import torsalor.up.apps.jcifs.Jcifs;
import torsalor.up.apps.jftp.Jftp;
import torsalor.up.browser.apps.FindDialog;
import torsalor.up.service.LaterService;
import torsalor.up.sns.ShareList;
import torsalor.up.storage.BrowserFavorite;
import torsalor.up.storage.ShareAttachment;
import torsalor.up.storage.ShareContent;
import torsalor.up.storage.Storage;
import torsalor.up.user.User;

/**
 * A table dialog whose items are all built once, at construction, from the page shown at that
 * moment.
 */
public class BrowserMenuDialog extends ActionTableDialog {
    
    /**
     * Width and height in pixels given to every menu item by getItem.
     */
    private static final int ITEM_SIZE = 124;
    
    /**
     * Builds the item list first, because the superclass constructor must receive it.
     */
    public BrowserMenuDialog(final UpLayout layout, ActionUnit selectedUnit, DialogInterface parent) {
        super(layout.getContext(), getActions(layout, selectedUnit, parent), null);
    }
    
    private static ArrayList<ActionInterface> getActions(final UpLayout layout, final ActionUnit selectedUnit, final DialogInterface dialogInterface) {
        final Context context = layout.getContext();
        final Browser browser = layout.getBrowser();
        final User user = layout.user;
        final String currentUrl = browser.history.getCurrentItem().getUrl();
        final ArrayList<ActionInterface> rtn = new ArrayList<ActionInterface>();
        
        // Saves the current page as a favorite, with a snapshot cropped from the top of the
        // rendered page.
        final ActionItem addFavorite = getItem(context, R.drawable.favorite, R.string.page_favoritethis, new ActionRunnable() {
            public void run(ActionUnit actionUnit) {
                // Collapses the menu to zero height before the action runs, as most items here do.
                layout.setMenuHeight(0);
                final HistoryItem historyItem = browser.history.getCurrentItem();
                final Bitmap oIcon = layout.getCurrentLayer().getPage();
                final Bitmap icon = Bitmap.createBitmap(BrowserFavorite.SNAPSHOT_WIDTH, BrowserFavorite.SNAPSHOT_HEIGHT, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(icon);
                // The source rectangle keeps the full page width and takes a height matching the
                // snapshot's aspect ratio. For a 4:3 snapshot and a 1080-pixel-wide page, that is
                // the top 1080 by 810 pixels, scaled into the snapshot.
                canvas.drawBitmap(oIcon, new Rect(0, 0, oIcon.getWidth(), oIcon.getWidth() * BrowserFavorite.SNAPSHOT_HEIGHT / BrowserFavorite.SNAPSHOT_WIDTH), new Rect(0, 0, BrowserFavorite.SNAPSHOT_WIDTH, BrowserFavorite.SNAPSHOT_HEIGHT), null);
                // The page bitmap is released once drawn, so it must not be used after this line.
                oIcon.recycle();
                BrowserFavorite.add(layout.user, historyItem.getTitle(), historyItem.getUrl(), icon);
                Toast.makeText(layout.getContext(), R.string.msg_favorite_succeed, Toast.LENGTH_SHORT).show();
            }
        });
        
        final ActionItem find = getItem(context, R.drawable.find, R.string.page_find, new ActionRunnable() {
            public void run(ActionUnit actionUnit) {
                layout.setMenuHeight(0);
                new FindDialog(layout);
            }
        });
        
        final ActionItem selection = getItem(context, R.drawable.textselection, R.string.page_selection, new ActionRunnable() {
            public void run(ActionUnit actionUnit) {
                layout.setMenuHeight(0);
                layout.enableSelectionMode();
            }
        });
        
        // Unlike the other items, this one does not collapse the menu first.
        final ActionItem desktop = getItem(context, R.drawable.desktop, R.string.page_desktop, new ActionRunnable() {
            public void run(ActionUnit actionUnit) {
                final HistoryItem historyItem = layout.getBrowser().history.getCurrentItem();
                final String url = historyItem.getUrl();
                String title = historyItem.getTitle();
                // A null or blank title falls back to the last path segment of the cleaned URL. A
                // cleaned URL ending in "/docs/page" gives "page". With no slash, lastIndexOf
                // returns -1, so the whole string is kept.
                if (title == null || title.trim().equals("")) {
                    title = PageSaver.getCleanedUrl(url);
                    title = title.substring(title.lastIndexOf("/") + 1);
                }
                // A null snapshot is handled inside sendShortcutToDesktop, which then reports the
                // failure instead of sending.
                final Bitmap bitmap = layout.getCurrentLayer().getSnapshot();
                sendShortcutToDesktop(context, title, bitmap, url);
            }
        });
        
        if (isHttp(currentUrl)) {
            rtn.add(getItem(context, R.drawable.share, R.string.page_sharethis, new ActionRunnable() {
                public void run(ActionUnit actionUnit) {
                    layout.setMenuHeight(0);
                    // Shares the URL captured when the menu was built, together with the title the
                    // history holds at run time.
                    ShareList.share(layout, ShareContent.getSingleLinkShareContent(layout.user, currentUrl, browser.history.getCurrentItem().getTitle(), null));
                }
            }));
            rtn.add(getItem(context, R.drawable.laterread, R.string.page_laterthis, new ActionRunnable() {
                public void run(ActionUnit actionUnit) {
                    layout.setMenuHeight(0);
                    final HistoryItem historyItem = browser.history.getCurrentItem();
                    LaterService.saveLater(context, historyItem.getTitle(), historyItem.getUrl());
                }
            }));
            rtn.add(addFavorite);
            rtn.add(desktop);
            rtn.add(find);
            rtn.add(selection);
        } else if (isFolder(currentUrl, context, user)) {
            // Shows details of the folder itself, or of the selected unit when one is given,
            // working on a background thread.
            rtn.add(getItem(context, R.drawable.info, R.string.menu_info, new ActionRunnable() {
                public void run(ActionUnit actionUnit) {
                    layout.setMenuHeight(0);
                    final String url = currentUrl.toLowerCase().startsWith("vault://") ? (Storage.getVaultPath(context, user.id) + "/" + currentUrl.substring("vault://".length())) : currentUrl;
                    // Shown on the calling thread before the worker starts. Each branch below
                    // hides it before returning.
                    layout.getBrowser().progressDialog.show(TorsalorLanguage.PROGRESS_ONGOING);
                    new Thread() {
                        public void run() {
                            Storage.FolderInfo s;
                            String path;
                            // With no selected unit, the report describes the page's own folder.
                            if (selectedUnit == null) {
                                s = Storage.getFolderInfo(url);
                                path = Uri.parse(url).getPath();
                            } else {
                                path = Uri.parse(selectedUnit.url).getPath();
                                File file = new File(path);
                                if (file.isDirectory()) {
                                    s = Storage.getFolderInfo(selectedUnit.url);
                                } else if (file.isFile()) {
                                    // The extension is the lower-cased text after the last dot in
                                    // the absolute path, or empty when the path has no dot.
                                    // "/sdcard/Photo.JPG" gives "jpg".
                                    String ext = file.getAbsolutePath();
                                    if (!ext.contains(".")) {
                                        ext = "";
                                    } else {
                                        ext = ext.substring(ext.lastIndexOf(".") + 1);
                                    }
                                    ext =  ext.toLowerCase();
                                    // Images and videos get the gallery's own info views instead
                                    // of the generic text report.
                                    if (ext.equals("jpg") || ext.equals("jpeg") || ext.equals("png") || ext.equals("gif")) {
                                        GalleryViewer.showImageInfo(context, selectedUnit.url);
                                        layout.getBrowser().progressDialog.hide();
                                        return;
                                    } else if (ext.equals("mp4") || ext.equals("3gp") || ext.equals("3gpp") || ext.equals("3ga")) {
                                        GalleryViewer.showVideoInfo(context, selectedUnit.url);
                                        layout.getBrowser().progressDialog.hide();
                                        return;
                                    } else {
                                        Storage.FolderInfo s1 = Storage.getFolderInfo(selectedUnit.url);
                                        String rtn = context.getString(R.string.title_path) + path;
                                        // The MIME type is looked up from the path's extension. It
                                        // can be null for unknown extensions, and is then
                                        // concatenated as the text "null".
                                        rtn += "<br>" + context.getString(R.string.title_type) + MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path));
                                        DecimalFormat format = new DecimalFormat();
                                        // Groups digits in threes, so under an English locale a
                                        // size of 1234567 is shown as 1,234,567.
                                        format.setGroupingSize(3);
                                        rtn += "<br>" + context.getString(R.string.title_size) + format.format(s1.size);
                                        SimpleDateFormat format2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                        // java.sql.Date is a java.util.Date, so SimpleDateFormat
                                        // accepts it. The millisecond timestamp is shown in local
                                        // time.
                                        String lastModified = format2.format(new Date(s1.lastModified));
                                        rtn += "<br>" + context.getString(R.string.title_time) + lastModified;
                                        layout.getBrowser().progressDialog.hide();
                                        BrowserActions.alert(context, R.drawable.file_folder, context.getString(R.string.menu_info), rtn);
                                        return;
                                    }
                                } else {
                                    layout.getBrowser().progressDialog.hide();
                                    return;
                                }
                            }
                            // The folder report lists path, subfolder count, file count, total
                            // size and last-modified time, joined with "<br>" for the alert.
                            String rtn = context.getString(R.string.title_path) + path;
                            DecimalFormat format = new DecimalFormat();
                            format.setGroupingSize(3);
                            rtn += "<br>" + context.getString(R.string.title_folder) + format.format(s.numberOfFolder);
                            rtn += "<br>" + context.getString(R.string.title_file) + format.format(s.numberOfFile);
                            rtn += "<br>" + context.getString(R.string.title_size) + format.format(s.size);
                            SimpleDateFormat format2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            String lastModified = format2.format(new Date(s.lastModified));
                            rtn += "<br>" + context.getString(R.string.title_time) + lastModified;
                            layout.getBrowser().progressDialog.hide();
                            BrowserActions.alert(context, R.drawable.file_folder, context.getString(R.string.menu_info), rtn);
                        }
                    }.start();
                }
            }));
            // Lets the user pick files in the current folder, which is also the only folder
            // allowed, and shares them as file attachments.
            rtn.add(getItem(context, R.drawable.share, R.string.filemanager_share, new ActionRunnable() {
                public void run(ActionUnit actionUnit) {
                    final String s = currentUrl.toLowerCase().startsWith("vault://") ? (Storage.getVaultPath(context, user.id) + "/" + currentUrl.substring("vault://".length())) : currentUrl;
                    final UpFileSelector fileSelector = new UpFileSelector(browser, user);
                    fileSelector.setMulptipleSelection(true);
                    fileSelector.setCrossFolderSelection(false);
                    fileSelector.start(s, "", new Runnable() {
                        public void run() {
                            final ArrayList<String> sources = fileSelector.getSelectionList();
                            // Cancelling or selecting nothing shares nothing.
                            if (sources.size() == 0) return;
                            final ArrayList<ShareAttachment> attachments = new ArrayList<ShareAttachment>();
                            for (int i = 0; i < sources.size(); i++) {
                                attachments.add(new ShareAttachment(layout.user, ShareAttachment.TYPE_FILE, sources.get(i), null, null));
                            }
                            ShareList.share(layout, new ShareContent(layout.user, null, attachments));
                        }
                    });
                }
            }));
            rtn.add(getItem(context, R.drawable.copy, R.string.filemanager_copy, new ActionRunnable() {
                public void run(ActionUnit actionUnit) {
                    final String s = currentUrl.toLowerCase().startsWith("vault://") ? (Storage.getVaultPath(context, user.id) + "/" + currentUrl.substring("vault://".length())) : currentUrl;
                    final UpFileSelector fileSelector = new UpFileSelector(browser, user);
                    fileSelector.setMulptipleSelection(true);
                    fileSelector.setCrossFolderSelection(false);
                    fileSelector.start(s, "", new Runnable() {
                        public void run() {
                            // Replaces whatever was stored before. The list is only read by the
                            // paste item, which does not clear it, so one copy can be pasted into
                            // several folders.
                            BrowserActions.fileToBePaste = fileSelector.getSelectionList();
                            BrowserActions.toast(context, R.string.msg_copyfile_totarget);
                        }
                    });
                }
            }));
            rtn.add(getItem(context, R.drawable.paste, R.string.filemanager_paste, new ActionRunnable() {
                public void run(ActionUnit actionUnit) {
                    final String url = currentUrl.toLowerCase().startsWith("vault://") ? (Storage.getVaultPath(context, user.id) + "/" + currentUrl.substring("vault://".length())) : currentUrl;
                    // Pasting with nothing copied, or after an empty selection, only shows a
                    // message.
                    if (BrowserActions.fileToBePaste == null || BrowserActions.fileToBePaste.size() == 0) {
                        BrowserActions.toast(context, R.string.msg_pastefile_none);
                        return;
                    }
                    copyFiles(browser, BrowserActions.fileToBePaste, url);
                }
            }));
            rtn.add(getItem(context, R.drawable.newfolder, R.string.filemanager_newfolder, new ActionRunnable() {
                public void run(ActionUnit actionUnit) {
                    final String url = currentUrl.toLowerCase().startsWith("vault://") ? (Storage.getVaultPath(context, user.id) + "/" + currentUrl.substring("vault://".length())) : currentUrl;
                    if (url.toLowerCase().startsWith("file://")) {
                        new SingleLinePromptDialog(context, browser.application.icon, browser.application.label, TorsalorLanguage.MESSAGE_NEW_FOLDER_NAME, "", new SingleLinePromptDialog.SingleLinePromptDialogCallback() {
                            public void run(String input) {
                                // Blank input is ignored silently.
                                if (input == null || input.trim().equals("")) return;
                                final File file = new File(Uri.parse(url).getPath(), input);
                                // mkdirs creates any missing parents, so an input such as "a/b"
                                // makes nested folders. It returns false when the folder already
                                // exists, which is reported as a failure.
                                if (file.mkdirs()) {
                                    browser.function.reload();
                                } else {
                                    Toast.makeText(context, R.string.msg_createfolder_failed, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    } else {
                        Toast.makeText(context, "Illegal action.", Toast.LENGTH_SHORT).show();
                    }
                }
            }));
            // Deletes the selected files on a worker thread, updating the progress text with each
            // file name.
            rtn.add(getItem(context, R.drawable.deletefile, R.string.filemanager_delete, new ActionRunnable() {
                public void run(ActionUnit actionUnit) {
                    final String s = currentUrl.toLowerCase().startsWith("vault://") ? (Storage.getVaultPath(context, user.id) + "/" + currentUrl.substring("vault://".length())) : currentUrl;
                    final UpFileSelector fileSelector = new UpFileSelector(browser, user);
                    fileSelector.setMulptipleSelection(true);
                    fileSelector.setCrossFolderSelection(false);
                    fileSelector.start(s, "", new Runnable() {
                        public void run() {
                            final ArrayList<String> sources = fileSelector.getSelectionList();
                            if (sources.size() == 0) return;
                            final String progress = context.getString(R.string.msg_deletefile_progress);
                            browser.progressDialog.show(progress);
                            new Thread() {
                                public void run() {
                                    for (int i = 0; i < sources.size(); i++) {
                                        final String filepath = sources.get(i);
                                        File file = new File(Uri.parse(filepath).getPath());
                                        // Unwritable entries are skipped with a message, and the
                                        // loop moves on to the next one.
                                        if (!file.canWrite()) {
                                            BrowserActions.toast(context, context.getString(R.string.msg_deletefile_denied) + filepath);
                                            continue;
                                        }
                                        final String filename = file.getName();
                                        browser.progressDialog.show(progress + filename);
                                        // The first failed removal ends the whole batch. Files
                                        // removed before it stay removed, and the page is reloaded
                                        // to show the partial result.
                                        if (!Storage.removeFiles(sources.get(i))) {
                                            BrowserActions.toast(context, context.getString(R.string.msg_deletefile_failed) + filepath);
                                            browser.progressDialog.hide();
                                            browser.function.reload();
                                            return;
                                        }
                                    }
                                    browser.progressDialog.hide();
                                    browser.function.reload();
                                }
                            }.start();
                        }
                    });
                }
            }));
            
        } else if (isSmb(currentUrl)) {
            // The SMB and FTP branches only pass the current URL on, and Jcifs and Jftp do the
            // work.
            rtn.add(getItem(context, R.drawable.upload, R.string.filemanager_upload, new ActionRunnable() {
                public void run(ActionUnit actionUnit) {
                    Jcifs.upload(browser, currentUrl);
                }
            }));
            rtn.add(getItem(context, R.drawable.download, R.string.filemanager_download, new ActionRunnable() {
                public void run(ActionUnit actionUnit) {
                    Jcifs.downloadBatch(browser, currentUrl);
                }
            }));
            rtn.add(getItem(context, R.drawable.newfolder, R.string.filemanager_newfolder, new ActionRunnable() {
                public void run(ActionUnit actionUnit) {
                    Jcifs.mkDir(browser, currentUrl);
                }
            }));
            rtn.add(getItem(context, R.drawable.deletefile, R.string.filemanager_delete, new ActionRunnable() {
                public void run(ActionUnit actionUnit) {
                    Jcifs.deleteBatch(browser, currentUrl);
                }
            }));
            rtn.add(addFavorite);
            rtn.add(desktop);
            
        } else if (isFtp(currentUrl)) {
            rtn.add(getItem(context, R.drawable.upload, R.string.filemanager_upload, new ActionRunnable() {
                public void run(ActionUnit actionUnit) {
                    Jftp.upload(browser, currentUrl);
                }
            }));
            rtn.add(getItem(context, R.drawable.download, R.string.filemanager_download, new ActionRunnable() {
                public void run(ActionUnit actionUnit) {
                    Jftp.downloadBatch(browser, currentUrl);
                }
            }));
            rtn.add(getItem(context, R.drawable.newfolder, R.string.filemanager_newfolder, new ActionRunnable() {
                public void run(ActionUnit actionUnit) {
                    Jftp.mkDir(browser, currentUrl);
                }
            }));
            rtn.add(getItem(context, R.drawable.deletefile, R.string.filemanager_delete, new ActionRunnable() {
                public void run(ActionUnit actionUnit) {
                    Jftp.deleteBatch(browser, currentUrl);
                }
            }));
            rtn.add(addFavorite);
            rtn.add(desktop);
        } else {
            rtn.add(addFavorite);
            rtn.add(desktop);
            rtn.add(find);
            rtn.add(selection);
        }
        return rtn;
    }
    
    /**
     * Copies each source into copyToPath on a worker thread, in list order, stopping at the first
     * problem. Files already copied before a failure are kept. Sources and the target folder are
     * URLs, and their paths are taken with Uri.parse. Each exit hides the progress dialog and
     * reloads the browser so the listing shows what was actually copied.
     */
    public static void copyFiles(final Browser browser, final ArrayList<String> sources, final String copyToPath) {
        final Context mContext = browser.getContext();
        final String progress = mContext.getString(R.string.msg_copyfile_progress);
        browser.progressDialog.show(progress);
        new Thread() {
            public void run() {
                for (int i = 0; i < sources.size(); i++) {
                    final String filepath = sources.get(i);
                    final File srcFile = new File(Uri.parse(filepath).getPath());
                    // An unreadable source, including one that no longer exists, aborts the rest
                    // of the batch.
                    if (!srcFile.canRead()) {
                        BrowserActions.toast(mContext, "Source file error: " + srcFile);
                        browser.progressDialog.hide();
                        browser.function.reload();
                        return;
                    }
                    final String filename = srcFile.getName();
                    // The target is built by string joining, so the checks below compare strings
                    // and only catch clashes written in the same form.
                    final String tPath = copyToPath + "/" + filename;
                    // Refuse copying onto itself or into its own subfolder
                    if (tPath.equals(filepath) || tPath.startsWith(filepath + "/")) {
                        BrowserActions.toast(mContext, R.string.msg_copyfile_illegal);
                        browser.progressDialog.hide();
                        browser.function.reload();
                        return;
                    }
                    final String basename;
                    final String extension;
                    // The name is split at its last dot. "archive.tar.gz" gives the base
                    // "archive.tar" and the extension "gz".
                    if (filename.contains(".")) {
                        basename = filename.substring(0, filename.lastIndexOf("."));
                        extension = filename.substring(filename.lastIndexOf(".") + 1);
                    } else {
                        basename = filename;
                        extension = "";
                    }
                    File target = new File(Uri.parse(tPath).getPath());
                    // The counter starts at 1 but is incremented before first use, so the first
                    // alternative is 2. "report.txt" tries "report2.txt", then "report3.txt". A
                    // name without an extension tries "notes2", "notes3" and so on.
                    int index = 1;
                    // Append a counter to the name until it no longer clashes with an existing file
                    while (true) {
                        if (!target.exists()) break;
                        index++;
                        final String newExt = extension.trim().equals("") ? (basename + index) : (basename + index + "." + extension);
                        // The parent never changes between attempts, so every candidate stays in
                        // the target folder.
                        final String newPath = target.getParent() + "/" + newExt;
                        target = new File(newPath);
                    }
                    browser.progressDialog.show(progress + filename);
                    // Copies into the private area are capped at the smaller of 10% of total
                    // internal storage and the space currently free. Current usage is read again
                    // for each file, so files copied earlier in the batch count. With 32 GB total
                    // and 2 GB free, the cap is 2 GB.
                    if (Storage.isPrivatePath(mContext, copyToPath)) {
                        final long current = Storage.getUpPrivateSize(mContext);
                        final long toBe = Storage.getFileSize(filepath);
                        final long max = Math.min((long) (TorsalorStorage.getTotalROMSize() * 0.1F), TorsalorStorage.getAvailableROMSize());
                        if (current + toBe > max) {
                            String message =  mContext.getString(R.string.msg_vault_size_error);
                            // The message template contains the words "maxsize" and "currentsize",
                            // which are replaced with readable sizes.
                            message = message.replace("maxsize", Storage.size2string(max));
                            message = message.replace("currentsize", Storage.size2string(current));
                            BrowserActions.error(mContext, message);
                            browser.progressDialog.hide();
                            browser.function.reload();
                            return;
                        }
                    }
                    if (!Storage.copyFiles(filepath, "file://" + target.getAbsolutePath())) {
                        BrowserActions.toast(mContext, R.string.msg_copyfile_failed);
                        browser.progressDialog.hide();
                        browser.function.reload();
                        return;
                    }
                }
                browser.progressDialog.hide();
                browser.function.reload();
            }
        }.start();
    }
    
    private static boolean isHttp(String pageUrl) {
        return pageUrl.toLowerCase().startsWith("http://") || pageUrl.toLowerCase().startsWith("https://");
    }
    
    private static boolean isFolder(String pageUrl, Context context, User user) {
        if (pageUrl.toLowerCase().startsWith("file://")) {
            final File file = new File(Uri.parse(pageUrl).getPath());
            return file.isDirectory();
        } else if (pageUrl.toLowerCase().startsWith("vault://")) {
            // Uses the same vault mapping as the folder actions, so both agree on which directory
            // a vault URL means.
            final String s = Storage.getVaultPath(context, user.id) + "/" + pageUrl.substring("vault://".length());
            final File file = new File(Uri.parse(s).getPath());
            return file.isDirectory();
        } else {
            return false;
        }
    }
    
    private static boolean isSmb(String pageUrl) {
        return pageUrl.toLowerCase().startsWith("smb://");
    }
    
    private static boolean isFtp(String pageUrl) {
        return pageUrl.toLowerCase().startsWith("ftp://");
    }
    
    /**
     * Resolves the drawable and string resources and delegates to the overload below.
     */
    private static ActionItem getItem(Context context, int icon, int label, ActionRunnable runnable) {
        return getItem(context, context.getResources().getDrawable(icon), context.getString(label), runnable);
    }
    
    private static ActionItem getItem(Context context, Drawable icon, String label, ActionRunnable runnable) {
        // Every item is a square of ITEM_SIZE pixels.
        return new ActionItem(context, icon, label, runnable).setDefaultTouchEvent(null).setSize(ITEM_SIZE, ITEM_SIZE, -1);
    }
    
    /**
     * Asks the launcher to add a home-screen shortcut that opens url in this app, with the
     * snapshot as its icon.
     */
    public static void sendShortcutToDesktop(Context context, String label, Bitmap bitmap, String url) {
        // A missing snapshot is logged and reported, and no broadcast is sent.
        if (bitmap == null) {
            Storage.log("sendShortcutToDesktop", 1, "Null bitmap.", new User(context).id);
            Toast.makeText(context, "Can't send shortcut due to null bitmap.", Toast.LENGTH_SHORT).show();
            return;
        }
        // The whole snapshot is scaled into 72 by 72 pixels, so a non-square snapshot is
        // stretched.
        final Bitmap icon = Bitmap.createBitmap(72, 72, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(icon);
        try {
            canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                    new Rect(0, 0, 72, 72), null);
        } catch (Exception e) {
            Storage.log("sendShortcutToDesktop", 1, e.getLocalizedMessage(), new User(context).id);
            Toast.makeText(context, "Can't send shortcut due to error on drawing canvas.", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, label);
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, Utilities.getStartMeIntent(context, url));
        // Lets the launcher add the shortcut even if one with the same name already exists.
        intent.putExtra("duplicate", true);
        context.sendBroadcast(intent);
        // Confirms that the request was sent, not that the launcher accepted it.
        Toast.makeText(context, R.string.msg_desktoppshorcut_sent, Toast.LENGTH_SHORT).show();
    }
    
}
