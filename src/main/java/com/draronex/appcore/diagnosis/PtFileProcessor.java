/*
 * Drives a file-browsing step. onProcess decodes the DAVM request (folder, filter, mandatory files
 * and an optional input prompt), lists and sorts the folder, and posts it to the front end with
 * code 7. The request and the resulting FileMessage are kept in two fields, reset by onEnter and
 * onExit, which onUserInput and processFileInput need to answer. The answer reuses the last
 * SharedMessage: its selected index and body are rewritten, encoded into the context's global
 * buffer and posted back to DAVM. listFileItems is static and can be called without an instance.
 */
package com.draronex.appcore.diagnosis;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.draronex.diagnostic.fwcom.ByteUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DAVMDummyServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.draronex.legacycore.SharedMessage;

import io.netty.buffer.ByteBufUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PtFileProcessor extends DiagnosisProcessor
{
    private SharedMessage lastSharedMessage;
    private DiagnosticMessage.FileMessage lastFileMessage;

    protected PtFileProcessor(ProcessorContext context, int ptType) {
        super(context, ptType);
    }

    @Override
    protected void onEnter(int oldPtType) {
        lastSharedMessage = null;
        lastFileMessage = null;
    }

    @Override
    protected void onExit(int newPtType) {
        lastSharedMessage = null;
        lastFileMessage = null;
    }

    @Override
    protected void onProcess(DAVMServiceClient davmServiceClient, SharedMessage sharedMessage, DAVMNotification davmNotification) {
        lastSharedMessage = sharedMessage;

        DiagnosticMessage.FileMessage fileMessage = new DiagnosticMessage.FileMessage();
        fileMessage.title = sharedMessage.getHeader().getTitle();
        // Header fields map to options: a flag above 0 enables select-all, state 1 enables text
        // input, state 2 asks for a notice when a file is selected, and a mark of 0 or below
        // allows multi-select.
        fileMessage.selectAll = sharedMessage.getHeader().getFixedHeader().getFlag() > 0;
        fileMessage.canInput = sharedMessage.getHeader().getFixedHeader().getState() == 1;
        fileMessage.notifyWhenSelectFile = sharedMessage.getHeader().getFixedHeader().getState() == 2;
        fileMessage.canMultiSelected = sharedMessage.getHeader().getFixedHeader().getMark() <= 0;
        ByteUtils.Finder finder = new ByteUtils.Finder();
        // The body is read strictly in order: folder path, filter, a short count, that many
        // mandatory names, then prompt and default value only when input is enabled; skipping a
        // field would misread everything after it.
        finder.setSource(sharedMessage.getBody(), sharedMessage.getBodyIndex());
        fileMessage.folderPath = finder.nextCString("UTF-8");
        String filter = finder.nextCString("UTF-8");
        int mustCnt = finder.nextShort();
        fileMessage.mustSelectedFiles = new String[mustCnt];
        for(int i = 0; i < mustCnt; i ++) {
        	String str = finder.nextCString("UTF-8");
        	if(!TextUtils.isEmpty(str)) {
        		// Mandatory names are lowercased, and empty ones are stored as "", so the array
        		// has no null slots.
        		str = str.toLowerCase();
        		fileMessage.mustSelectedFiles[i] = str;
        	} else {
        		fileMessage.mustSelectedFiles[i] = "";
        	}
         } 
        if(fileMessage.canInput) {
            fileMessage.prompt = finder.nextCString("UTF-8");
            fileMessage.defaultValue = finder.nextCString("UTF-8");
        }
        // Passing true creates the folder when it is missing, in which case the front end gets an
        // empty list.
        fileMessage.items = listFileItems(fileMessage.folderPath, filter, true);
        //fix the order of files, folder first
        fileMessage.items = sortFileItem(fileMessage.items);

        lastFileMessage = fileMessage;

        getContext().getGlobalDiagnosticMessage().setBody(JSON.toJSONString(fileMessage));
        getContext().getGlobalDiagnosticMessage().setCode(7);
        getContext().postDiagnosticMessageToFrontEnd();
    }

    @Override
    protected void onProcessDummy(DAVMDummyServiceClient davmDummyServiceClient, SharedMessage sharedMessage, DummyDAVMNotification dummyDAVMNotification) {
        onProcess(null, sharedMessage, null);
    }

    @Override
    protected boolean onUserInput(UserInput userInput) {
        // Relies on onProcess having run since the last onEnter, which nulls lastSharedMessage.
        // Only the listed message types are handled; for them the result of processFileInput is
        // ignored and true is returned.
        int messageType = lastSharedMessage.getHeader().getFixedHeader().getType();
        if(messageType == 5 || messageType == 6 || messageType == 7
                || messageType == 18 || messageType == 17 || messageType == 19) {
            String language = getContext().getApplicationContext().getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile().getCulture();
            processFileInput(userInput.getKey(), userInput.getParameters(), language);
            return true;
        } else {
            return false;
        }
    }

    private boolean processFileInput(int selectedIndex, String[] parameters, String language) {
        //the back button comes without parameters, so it is processed even if parameters are empty
        if((parameters == null || parameters.length == 0) && selectedIndex != 0XFFFC) {
            return false;
        }
        // Guarantees a trailing slash, so folder "/data/logs" and name "a.bin" give
        // "/data/logs/a.bin".
        String basePath = lastFileMessage.folderPath;
        if (!basePath.endsWith("/")) {
            basePath += "/";
        }
        // Indices 65530 and 65532 carry no file name; any other index names an entry in
        // parameters[0], relative to the folder.
        if(selectedIndex != 65530 && selectedIndex != 65532) {
            String path = basePath + parameters[0];
            File file = new File(path);
            // Names resolving outside the folder, such as "../x", are refused without sending
            // anything.
            if(!isInsideFolder(new File(basePath), file)) {
                return false;
            }
            // A missing name is created as a folder and then, like an existing folder, sent back
            // by name with the user's index.
            if(!file.exists() || !file.isFile()) {
                if(!file.exists()) {
                    file.mkdir();
                }
                lastSharedMessage.getHeader().getFixedHeader().setSelectedIndex(selectedIndex);
                byte[] body = buildCStringBody(parameters[0], language);
                if (body != null) {
                    lastSharedMessage.setBody(body);
                } else {
                    return false;
                }
            } else {
                //notify the selected file
                if (lastFileMessage.notifyWhenSelectFile) {
                    // An existing file is reported with index 65529 only when the request asked
                    // for selection notices; otherwise the input is accepted and nothing is sent.
                    lastSharedMessage.getHeader().getFixedHeader().setSelectedIndex(65529);
                    byte[] body = buildCStringBody(parameters[0], language);
                    if (body != null) {
                        lastSharedMessage.setBody(body);
                    } else {
                        return false;
                    }
                } else {
                    return true;
                }
            }
        } else {
            lastSharedMessage.getHeader().getFixedHeader().setSelectedIndex(selectedIndex);
            // For 65530 all parameters become the body and the item count; if no body can be built
            // the count is set to 0 and the old body stays. For 65532 only the index changes.
            if(selectedIndex == 65530) {
                byte[] body = buildMessageBody(parameters, language);
                if (body != null) {
                    lastSharedMessage.getHeader().getFixedHeader().setItemCount(parameters.length);
                    lastSharedMessage.setBody(body);
                } else {
                    lastSharedMessage.getHeader().getFixedHeader().setItemCount(0);
                }
            }
        }
        // The message is encoded into the global buffer first, and then its bytes and the current
        // time are copied into the DAVM parameter before posting.
        lastSharedMessage.writeBuffer(getContext().getGlobalBuffer());
        getContext().getGlobalDavmParameter().setMessageTime(new Date());
        getContext().getGlobalDavmParameter().setMessageContent(ByteBufUtil.getBytes(getContext().getGlobalBuffer()));
        getContext().postMessageToDAVMAutoReset();
        return true;
    }

    /**
     * Returns an empty array when the folder is missing, empty, or listFiles returns null; names
     * and folder flags come from the filtered listing in no set order.
     */
    public static DiagnosticMessage.FileMessage.FileItem[] listFileItems(String basePath, final String filter, boolean createIfNotExists) {
        DiagnosticMessage.FileMessage.FileItem[] items;
        File file = new File(basePath);
        if(file.exists() ) {
            fixRegexString(filter);
            File files[] = file.listFiles(new PtFileFilter(filter));
            if (files != null && files.length != 0) {
                items = new DiagnosticMessage.FileMessage.FileItem[files.length];
                for (int i = 0; i < files.length; i++) {
                    items[i] = new DiagnosticMessage.FileMessage.FileItem();
                    items[i].isFolder = files[i].isDirectory();
                    items[i].name = files[i].getName();
                }
            } else {
                items = new DiagnosticMessage.FileMessage.FileItem[0];
            }
        } else {
            if(createIfNotExists) {
                file.mkdirs();
            }
            items = new DiagnosticMessage.FileMessage.FileItem[0];
        }
        return items;
    }

    /**
     * Sorts by String.compareTo, which orders by character code so uppercase precedes lowercase,
     * then moves folders ahead of files while keeping that order within each group. Example: file
     * "a.bin" and folder "data" sort to "a.bin", "data" and end as "data", "a.bin". The same array
     * is rearranged and returned.
     */
    private DiagnosticMessage.FileMessage.FileItem[] sortFileItem(DiagnosticMessage.FileMessage.FileItem[] items) {
    	if(items == null || items.length == 0) {
    		return items;
    	}
        DiagnosticMessage.FileMessage.FileItem temp;
        //bubble-sort the items by name
        int i, j;
        for (i = 0; i < items.length - 1; i++) {
            for (j = 0; j < items.length - i - 1; j++) {
                if (items[j].name.compareTo(items[j + 1].name) > 0) {
                    temp = items[j];
                    items[j] = items[j + 1];
                    items[j + 1] = temp;
                }
            }
        }
        List<DiagnosticMessage.FileMessage.FileItem> folders = new ArrayList<DiagnosticMessage.FileMessage.FileItem>();
        List<DiagnosticMessage.FileMessage.FileItem> files = new ArrayList<DiagnosticMessage.FileMessage.FileItem>();
        for (DiagnosticMessage.FileMessage.FileItem item : items) {
            if (item.isFolder) {
                folders.add(item);
            } else {
                files.add(item);
            }
        }
        folders.addAll(files);
        files.clear();
        for(i = 0; i < folders.size(); i ++) {
            items[i] = folders.get(i);
        }
        folders.clear();
        return items;
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links. Folder "/data/logs" accepts
     * "/data/logs/a" but not "/data/logs/../x", nor "/data/logsX" because the prefix ends in a
     * separator. An IOException counts as outside.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String folderPath = folder.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            String prefix = folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator;
            return filePath.equals(folderPath) || filePath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Turns each "*" into a regex matching any characters, and an empty or "*" pattern into
     * match-all.
     */
    private static String fixRegexString(String regex) {
        if(TextUtils.isEmpty(regex) || regex.equals("*"))
            regex = "[\\s\\S]*";
        else if(regex.indexOf("*") >= 0)
            regex = regex.replace("*", "[\\s\\S]*");
        return regex;
    }
}
