/*
 * Shows a file as 512-byte hex pages in the front end and writes the user's byte edits back into
 * it once they are confirmed. onProcess reads the file path from the DAVM message body, opens or
 * reuses a paged reader for it and posts page 0 as JSON with code 18. User keys then arrive
 * through onUserInput. A page jump posts the target page with pending edits laid over it, while OK
 * writes the collected edits into the file. OK, and any key outside 100-102, releases the reader
 * and the edit list and sends the last DAVM message back with the key as its selected index.
 */
package com.draronex.appcore.diagnosis;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.draronex.diagnostic.fwcom.ByteUtils;
import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DAVMDummyServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.draronex.legacycore.SharedMessage;

import io.netty.buffer.ByteBufUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PtHexProcessor extends DiagnosisProcessor {

    /**
     * Bytes per page, also used to turn a page index into a file offset when edits are laid over a
     * page.
     */
    private static final int PAGE_SIZE = 512;
    private static final int USER_KEY_PRE_PAGE = 100;
    private static final int USER_KEY_NEXT_PAGE = 101;
    private static final int USER_KEY_ANY_PAGE = 102;

    /**
     * Set by onProcess and reused as the reply sent back to DAVM, so onUserInput depends on
     * onProcess having run since the last onEnter.
     */
    private SharedMessage lastSharedMessage;
    private DiagnosticMessage.HexMessage lastHexMessage;
    /**
     * Kept across onProcess calls and replaced only when the path changes, so repeated messages
     * for the same file reuse one reader.
     */
    private FileUtils.PagedFileHelper pagedFileHelper;
    /**
     * Edits gathered from page jumps and OK, held as file-wide byte indexes with values; they
     * reach the file only when OK is pressed.
     */
    private List<DiagnosticMessage.HexMessage.HexInput> modifiedBytes;

    protected PtHexProcessor(ProcessorContext context, int id) {
        super(context, id);
    }

    @Override
    protected void onEnter(int previousID) {
        // Only the message references are cleared on entry and exit; the reader and edit list live
        // until a key hands control back to DAVM.
        this.lastHexMessage = null;
        this.lastSharedMessage = null;
    }

    @Override
    protected void onExit(int nextID) {
        this.lastHexMessage = null;
        this.lastSharedMessage = null;
    }

    @Override
    protected void onProcess(DAVMServiceClient client, SharedMessage message, DAVMNotification notification) {
        this.lastSharedMessage = message;

        DiagnosticMessage.HexMessage hexMessage = new DiagnosticMessage.HexMessage();
        hexMessage.title = MiscUtils.deleteSpecifiedCharactersForJsonFast(message.getHeader().getTitle());

        ByteUtils.Finder finder = new ByteUtils.Finder();
        finder.setSource(message.getBody(), message.getBodyIndex());
        // The body begins with a UTF-8 C string holding the file path; an empty path skips all
        // file access and an empty page is posted.
        String sourceFile = finder.nextCString("UTF-8");
        hexMessage.sourceFile = sourceFile;
        hexMessage.pageIndex = 0;
        hexMessage.pageSize = PAGE_SIZE;
        if (!TextUtils.isEmpty(sourceFile)) {
            if (pagedFileHelper == null) {
                pagedFileHelper = new FileUtils.PagedFileHelper(sourceFile, PAGE_SIZE);
            } else if (!pagedFileHelper.getSourceFile().getAbsolutePath().equals(sourceFile)) {
                pagedFileHelper.stop();
                pagedFileHelper = new FileUtils.PagedFileHelper(sourceFile, PAGE_SIZE);
            }

            // If start fails, data stays null and the fallback below posts an empty page with no
            // page count filled in.
            if(pagedFileHelper.start()) {
                if (modifiedBytes == null) {
                    modifiedBytes = new ArrayList<>();
                }
                hexMessage.pageCount = pagedFileHelper.getPageCount();
                hexMessage.data = pagedFileHelper.readPage(hexMessage.pageIndex);
                hexMessage.hexData = MiscUtils.byteArrayToHexString(hexMessage.data);
            }
        }
        // Ensures the front end always gets a non-null byte array and hex string.
        if (hexMessage.data == null) {
            hexMessage.data = new byte[0];
            hexMessage.hexData = "";
        }

        lastHexMessage = hexMessage;

        String json = hexMessage.toJsonString();
        getContext().getGlobalDiagnosticMessage().setBody(json);
        // processInputAnyPage posts with the same code 18.
        getContext().getGlobalDiagnosticMessage().setCode(18);
        getContext().postDiagnosticMessageToFrontEnd();
    }

    @Override
    protected void onProcessDummy(DAVMDummyServiceClient client, SharedMessage message, DummyDAVMNotification notification) {
        onProcess(null, message, null);
    }

    @Override
    protected boolean onUserInput(DiagnosisProcessor.UserInput input) {
        // Only these fixed-header types are treated as hex input; for any other type no state
        // changes and false is returned.
        int ptType = this.lastSharedMessage.getHeader().getFixedHeader().getType();
        switch (ptType) {

            case 5:
            case 6:
            case 7:
            case 17:
            case 18:
            case 19:
                processHexInput(input.getKey(), input.getParameters());
                return true;

            default:
                return false;

        }
    }

    private boolean processHexInput(int key, String[] parameters) {
        // 65530 is the OK key; it needs the modified bytes as parameter
        if ((parameters == null || parameters.length == 0) && key == 65530) {
            return false;
        }

        if (key == 65530) {
            processInputOk(key, parameters);
        } else {
            // Previous-page and next-page keys are consumed here with no page posted and no state
            // changed.
            if (key == USER_KEY_PRE_PAGE) {
                return true;
            }
            if (key == USER_KEY_NEXT_PAGE) {
                return true;
            }
            if (key == USER_KEY_ANY_PAGE) {
                processInputAnyPage(key, parameters);
                return true;
            }
        }

        // Reached for OK and for any key other than 100-102. It releases page state and edits
        // before the key goes back to DAVM.
        lastHexMessage.data = null;
        lastHexMessage = null;

        if (modifiedBytes != null) {
            modifiedBytes.clear();
        }
        modifiedBytes = null;
        if (pagedFileHelper != null) {
            pagedFileHelper.stop();
        }
        pagedFileHelper = null;

        // The pressed key goes into the header so DAVM sees which key was chosen, then the whole
        // message is serialized into the shared buffer.
        this.lastSharedMessage.getHeader().getFixedHeader().setSelectedIndex(key);
        this.lastSharedMessage.writeBuffer(getContext().getGlobalBuffer());

        getContext().getGlobalDavmParameter().setMessageTime(new Date());
        // The buffer bytes are copied out with a fresh timestamp before the message is posted.
        getContext().getGlobalDavmParameter().setMessageContent(ByteBufUtil.getBytes(getContext().getGlobalBuffer()));
        getContext().postMessageToDAVMAutoReset();

        return true;
    }

    private boolean processInputOk(int key, String[] parameters) {
        // parameters[0] is a JSON array of HexInput entries. Edits reach the file in list order,
        // those from page jumps first and these after them.
        List<DiagnosticMessage.HexMessage.HexInput> inputs = JSON.parseArray(parameters[0], DiagnosticMessage.HexMessage.HexInput.class);
        if (modifiedBytes != null && inputs.size() > 0) {
            modifiedBytes.addAll(inputs);
        }
        if (modifiedBytes != null && this.modifiedBytes.size() > 0) {
            for (DiagnosticMessage.HexMessage.HexInput input : modifiedBytes) {
                pagedFileHelper.modifyByte(input.index, input.value);
            }
        }

        // The reply body is rebuilt from the file path and the user's culture setting, replacing
        // the body DAVM sent.
        String culture = getContext().getApplicationContext().getEnvironmentBuilder()
                .getEnvironment().getSettings().getUserProfile().getCulture();
        this.lastSharedMessage.setBody(buildCStringBody(lastHexMessage.sourceFile, culture));
        return true;
    }

    private boolean processInputAnyPage(int key, String[] parameters) {
        if (parameters == null || parameters.length == 0) {
            return false;
        }

        // parameters[0] is JSON with from, to and data, the edits made on the page being left;
        // those edits are kept even when no new page is posted.
        DiagnosticMessage.HexMessage.AnyPageParameter anyPage =  JSON.parseObject(parameters[0], DiagnosticMessage.HexMessage.AnyPageParameter.class);
        if (anyPage == null) {
            return false;
        }
        if (anyPage.data != null && anyPage.data.length > 0) {
            for (DiagnosticMessage.HexMessage.HexInput input : anyPage.data) {
                modifiedBytes.add(input);
            }
        }
        // Jumping to the same page, or to an index at or past the page count, posts nothing.
        if (anyPage.from == anyPage.to || anyPage.to >= pagedFileHelper.getPageCount()) {
            return true;
        }

        DiagnosticMessage.HexMessage hexMessage = new DiagnosticMessage.HexMessage();
        hexMessage.title = this.lastSharedMessage.getHeader().getTitle();
        hexMessage.sourceFile = pagedFileHelper.getSourceFile().getPath();
        hexMessage.pageIndex = anyPage.to;
        hexMessage.pageSize = PAGE_SIZE;
        hexMessage.pageCount = pagedFileHelper.getPageCount();
        hexMessage.data = pagedFileHelper.readPage(hexMessage.pageIndex);
        if (hexMessage.data == null) {
            hexMessage.data = new byte[0];
            hexMessage.hexData = "";
        } else {
            // apply pending modifications that fall into this page
            if (modifiedBytes != null && modifiedBytes.size() > 0) {
                // Edits use file-wide indexes: for page 2 pageStart is 1024, so index 1030 lands
                // at data[6]. pageEnd uses the length actually read, so a short last page skips
                // edits past its end.
                int pageStart = hexMessage.pageIndex * PAGE_SIZE;
                int pageEnd = pageStart + hexMessage.data.length;
                for (DiagnosticMessage.HexMessage.HexInput input : this.modifiedBytes) {
                    if (input == null) {
                        continue;
                    }
                    if (input.index < pageStart || input.index >= pageEnd) {
                        continue;
                    }
                    // Only the low 8 bits of the value are shown.
                    hexMessage.data[input.index - pageStart] = (byte)(input.value & 0xFF);
                }
            }

            hexMessage.hexData = MiscUtils.byteArrayToHexString(hexMessage.data);
        }

        lastHexMessage = hexMessage;

        String json = hexMessage.toJsonString();
        getContext().getGlobalDiagnosticMessage().setBody(json);
        getContext().getGlobalDiagnosticMessage().setCode(18);
        getContext().postDiagnosticMessageToFrontEnd();

        return true;
    }

}
