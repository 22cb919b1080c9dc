/*
 * Each nested type is the body of one front-end screen. A processor fills one of them and converts
 * it to JSON with fastjson; the JSON text becomes body and the screen kind becomes code. Most
 * helpers named toJsonString use fastjson's defaults, which leave null fields out; CDSMessage can
 * also keep them. ACTMessage and SpecMessage are reused through small static pools. Each pool is a
 * list that is only touched while synchronized on the list itself. CDSMessage can copy itself
 * together with its items.
 */
package com.draronex.appcore.diagnosis;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.List;

/**
 * A diagnosis message for the front end: the package id, a code telling the screen kind and a
 * JSON body. The nested types are the bodies the processors fill; their public fields are the
 * JSON keys as fastjson writes them.
 */
public class DiagnosticMessage {
    private String appId;
    private int code;
    private String body;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getBody() {
        return body;
    }

    /**
     * The text is stored as given; nothing here checks that it matches the body type that code
     * names.
     */
    public void setBody(String body) {
        this.body = body;
    }

    /**
     * Code 14: the end of a run, or an error before it started.
     */
    public static class EndMessage {
        public int errorCode;
        public String errorText;
        public int reportId;
        /**
         * Because data starts as an empty object, the JSON always has a data key, even when
         * neither name inside it is set.
         */
        public Data data = new Data();

        public static class Data {
            public String packageName;
            public String showName;
        }
    }

    /**
     * Code 106: asks the user for report details; the answer comes back in the same form.
     */
    public static class ReportMessage {
        public int errorCode;
        public String errorText;
        public String vehicleName;
        public String vehicleYear;
        public String vehicleNumber;
        public String vin;
        public String mileage;
        public String reportName;
        public String unit;
    }

    /**
     * Code 1.
     */
    public static class MenuMessage {
        public String title;
        public String[] items;
    }

    /**
     * Code 2.
     */
    public static class GridMessage {
        public String title;
        public GridRow[] rows;

        /**
         * fastjson's defaults are used here, so a null title or a null rows array is left out of
         * the text rather than written as null.
         */
        public String toJsonString() {
            return JSON.toJSONString(this);
        }

        public static class GridRow {
            public String[] cols;
        }
    }

    /**
     * Code 4.
     */
    public static class MessageMessage {
        public String title;
        public String text;
        public int flag;
        public int index;
    }

    /**
     * User message 121/4: the VIN detail read in run mode 1.
     */
    public static class VinDetailMessage {
        public int flag;
        public String title;
        public String vin;
        public String text;
        public String scanPath;

        public String toJsonString() {
            return JSON.toJSONString(this);
        }
    }

    /**
     * Codes 5, 6 and 33.
     */
    public static class InputMessage {
        public String title;
        public String prompt;
        public InputField[] fields;

        public enum FieldType {
            /**
             * fastjson writes these constants by their names, for example "HEX_AND_DEC".
             */
            TEXT, NUMERIC, NUMERICANDCHARACTER, HEX, HEX_AND_DEC, LIST, CHECKBOX
        }

        public static class InputField {
            public String fieldText;
            public FieldType fieldType;
            public String[] defaultValue;
            public String selectedValue;
            public boolean enabled;
            public int maxLen;
            public boolean isRequired;
        }
    }

    /**
     * Code 13.
     */
    public static class ListMessage {
        public String title;
        public String[] items;
        public int maxSelectedNum;
    }

    /**
     * Code 7.
     */
    public static class FileMessage {
        public String title;
        public String prompt;
        public String folderPath;
        public String defaultValue;
        public boolean canInput;
        public boolean canMultiSelected;
        public String[] mustSelectedFiles;
        public boolean notifyWhenSelectFile;
        public boolean selectAll;
        public FileItem[] items;

        public static class FileItem {
            public String name;
            public boolean isFolder;
        }
    }

    /**
     * Code 8.
     */
    public static class VersionMessage {
        public String title;
        public boolean canSelectItem;
        public VersionItem[] items;
        /**
         * Buttons reuse DTCMessage.ButtonItem, so a press returns the same kind of key as the
         * buttons on the DTC screen.
         */
        public DTCMessage.ButtonItem[] buttons;

        public static class VersionItem {
            public String name;
            public String value;
        }
    }

    /**
     * Code 9.
     */
    public static class DTCMessage {
        public String title;
        public DTCItem[] items;
        public ButtonItem erase;
        public ButtonItem freeze;
        public ButtonItem user1;
        public ButtonItem user2;

        public static class DTCItem {
            public String name;
            public String text;
            public String state;
            public String help;
            public int btnMask;
        }

        /**
         * A button of a screen; key is what the user's press sends back.
         */
        public static class ButtonItem {
            public int key;
            public int mask;
            public String text;
            public boolean enabled;

            /**
             * Null text is left out of this JSON, while key, mask and enabled are always written
             * because they are primitives.
             */
            public String toJsonString() {
                return JSON.toJSONString(this);
            }
        }
    }

    /**
     * Codes 10 and 102: one data stream page.
     */
    public static class CDSMessage {
        public String title;
        public boolean hasHelpBtn;
        public boolean hasUserBtn1;
        public boolean hasUserBtn2;
        public String userBtn1Text;
        public String userBtn2Text;
        public boolean hasReference;
        public boolean hasReferenceReal;
        public boolean showRefBtn;
        /**
         * True for a first page, which replaces the whole list.
         */
        public boolean showMode;
        public int winLeftIndex;
        public int winRightIndex;
        public CDSItem[] items;

        /**
         * The full form: every key, nulls included.
         */
        public String toJsonString() {
            return toJsonString(false);
        }

        /**
         * With skipNull true, null fields are left out (the form used for updates).
         */
        public String toJsonString(boolean skipNull) {
            if (skipNull) {
                return JSON.toJSONString(this);
            }
            // With WriteMapNullValue, a CDSItem whose unit is null gives "unit":null; the skipNull
            // form omits the unit key altogether.
            return JSON.toJSONString(this, SerializerFeature.WriteMapNullValue);
        }

        /**
         * A copy whose items are copies too.
         */
        public CDSMessage copy() {
            // Strings and primitives are shared by reference or copied by value. Only the items
            // array and its elements are new objects, so changing a copy's items does not touch
            // the original.
            CDSMessage copy = new CDSMessage();
            copy.title = title;
            copy.hasHelpBtn = hasHelpBtn;
            copy.hasUserBtn1 = hasUserBtn1;
            copy.hasUserBtn2 = hasUserBtn2;
            copy.userBtn1Text = userBtn1Text;
            copy.userBtn2Text = userBtn2Text;
            copy.hasReference = hasReference;
            copy.hasReferenceReal = hasReferenceReal;
            copy.showRefBtn = showRefBtn;
            copy.showMode = showMode;
            copy.winLeftIndex = winLeftIndex;
            copy.winRightIndex = winRightIndex;
            // When items is null, the copy's items also stays null rather than becoming an empty
            // array.
            if (items != null) {
                copy.items = new CDSItem[items.length];
                for (int i = 0; i < items.length; i++) {
                    // Null entries stay null at the same index, so the positions of the rows match
                    // the original.
                    copy.items[i] = items[i] == null ? null : items[i].copy();
                }
            }
            return copy;
        }

        public static class CDSItem {
            /**
             * The row index as text.
             */
            public String id;
            public long pgId;
            public String hexid;
            public String name;
            public String value;
            public String unit;
            public String help;
            public String min;
            public String max;
            public String realMin;
            public String realMax;
            public String ref;
            public String refMin;
            public String refMax;
            public String refValue;
            public String custom;
            public String text;

            /**
             * Every field is copied one by one, so a field added to CDSItem must be added here
             * too, or copies will carry its default value.
             */
            public CDSItem copy() {
                CDSItem copy = new CDSItem();
                copy.id = id;
                copy.pgId = pgId;
                copy.hexid = hexid;
                copy.name = name;
                copy.value = value;
                copy.unit = unit;
                copy.help = help;
                copy.min = min;
                copy.max = max;
                copy.realMin = realMin;
                copy.realMax = realMax;
                copy.ref = ref;
                copy.refMin = refMin;
                copy.refMax = refMax;
                copy.refValue = refValue;
                copy.custom = custom;
                copy.text = text;
                return copy;
            }
        }
    }

    /**
     * Code 11: an actuation page. Instances come from a small pool: newInstance() and recycle().
     */
    public static class ACTMessage {
        /**
         * At most four cleared instances are kept; recycle drops any extra ones for the garbage
         * collector.
         */
        private static final int POOL_SIZE = 4;
        /**
         * The pool is static and shared across threads; each read or change of it is synchronized
         * on the list.
         */
        private static final List<ACTMessage> POOL = new ArrayList<>();

        public String title;
        public int status;
        public int isNew;
        public int isUpdate;
        public int updateIndex;
        public int showMode;
        public int winLeftIndex;
        public int winRightIndex;
        public int dtcCount;
        public SpecMessage.DtcItem[] dtcItems;
        public ACTItem[] items;

        public static ACTMessage newInstance() {
            synchronized (POOL) {
                if (!POOL.isEmpty()) {
                    // Taking the last element avoids shifting the list. A new instance is created
                    // outside the lock when the pool is empty.
                    return POOL.remove(POOL.size() - 1);
                }
            }
            return new ACTMessage();
        }

        /**
         * Clears the message and returns it to the pool; it must not be used afterwards.
         */
        public void recycle() {
            // Every field is reset so that the next newInstance caller gets a message that looks
            // newly constructed.
            title = null;
            status = 0;
            isNew = 0;
            isUpdate = 0;
            updateIndex = 0;
            showMode = 0;
            winLeftIndex = 0;
            winRightIndex = 0;
            dtcCount = 0;
            dtcItems = null;
            items = null;
            synchronized (POOL) {
                // The contains check keeps one instance from being pooled twice, which would hand
                // the same object to two callers of newInstance.
                if (POOL.size() < POOL_SIZE && !POOL.contains(this)) {
                    POOL.add(this);
                }
            }
        }

        /**
         * The message's JSON with "buttons" holding the given button JSON texts as they are.
         */
        public String toJsonString(String[] buttonJsons) {
            // fastjson returns an object text ending in '}', so everything up to that brace is
            // copied and the buttons key is added before the brace is closed again.
            String json = JSON.toJSONString(this);
            StringBuilder builder = new StringBuilder(json.length() + 64);
            builder.append(json, 0, json.length() - 1);
            // An object with no keys is "{}" (length 2) and needs no comma. For example,
            // {"status":0} becomes {"status":0,"buttons":[...]}.
            if (json.length() > 2) {
                builder.append(',');
            }
            builder.append("\"buttons\":[");
            // A null array gives "buttons":[]; an empty array gives the same.
            if (buttonJsons != null) {
                for (int i = 0; i < buttonJsons.length; i++) {
                    if (i > 0) {
                        builder.append(',');
                    }
                    // Each text is inserted as it is, without quoting or checks, so each one must
                    // already be valid JSON, such as the output of ButtonItem.toJsonString.
                    builder.append(buttonJsons[i]);
                }
            }
            builder.append("]}");
            return builder.toString();
        }

        public static class ACTItem {
            public int id;
            public String name;
            public String value;
            public String unit;
            public int status;
        }
    }

    /**
     * Code 37: a topology page. Instances come from a small pool: newInstance() and recycle().
     */
    public static class SpecMessage {
        /**
         * This pool is separate from ACTMessage's, with the same limit of four instances and the
         * same locking on the list.
         */
        private static final int POOL_SIZE = 4;
        private static final List<SpecMessage> POOL = new ArrayList<>();

        public String title;
        public String prompt;
        public int status;
        public int isNew;
        public int isUpdate;
        public int updateIndex;
        public int dtcCount;
        public DtcItem[] dtcItems;
        public ACTMessage.ACTItem[] items;
        public DTCMessage.ButtonItem[] buttons;
        public int winLeftIndex;
        public int winRightIndex;
        /**
         * When this bean is null, fastjson's default leaves the key out of toJsonString.
         */
        public TopologicalDiagramBean topologicalDiagramBean;

        public static SpecMessage newInstance() {
            synchronized (POOL) {
                if (!POOL.isEmpty()) {
                    return POOL.remove(POOL.size() - 1);
                }
            }
            return new SpecMessage();
        }

        /**
         * Clears the message and returns it to the pool; it must not be used afterwards.
         */
        public void recycle() {
            // The reset and return to the pool follow the same rules as ACTMessage.recycle,
            // including the check that keeps an instance from being pooled twice.
            title = null;
            prompt = null;
            status = 0;
            isNew = 0;
            isUpdate = 0;
            updateIndex = 0;
            dtcCount = 0;
            dtcItems = null;
            items = null;
            buttons = null;
            winLeftIndex = 0;
            winRightIndex = 0;
            topologicalDiagramBean = null;
            synchronized (POOL) {
                if (POOL.size() < POOL_SIZE && !POOL.contains(this)) {
                    POOL.add(this);
                }
            }
        }

        public String toJsonString() {
            // Unlike ACTMessage, buttons are a field here, so they are written as ButtonItem
            // objects by fastjson, and a null buttons array is left out.
            return JSON.toJSONString(this);
        }

        public static class DtcItem {
            public String code;
            public String text;
            public String status;
            public String help;
            public String info;
        }
    }

    /**
     * The topology page for the newer front end (UI version 6.2.2 and up).
     */
    public static class TopologicalDiagramBean {
        public String title;
        /**
         * Items and buttons are lists here, where SpecMessage uses arrays; fastjson writes both as
         * JSON arrays.
         */
        public List<ACTMessage.ACTItem> items;
        public List<DTCMessage.ButtonItem> buttons;
        public boolean showMode;
        public int isNew;
        public int isUpdate;
        public int updateIndex;
        public int status;
        public int dtcCount;
        public SpecMessage.DtcItem[] dtcItems;
        public int winLeftIndex;
        public int winRightIndex;
        /**
         * The field has the same name as its type, so its JSON key is "promptDTO".
         */
        public promptDTO promptDTO;
    }

    /**
     * The topology prompt sent by the engine as JSON: lines of nodes, or forks holding lines.
     */
    public static class promptDTO {
        /**
         * These fields are private, so fastjson reads and writes them through the getters and
         * setters, under the keys name, lines and forks.
         */
        private String name;
        private List<linesDTO> lines;
        /**
         * forks holds promptDTO objects again, so a fork can hold its own lines and further forks,
         * to any depth the JSON has.
         */
        private List<promptDTO> forks;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public List<linesDTO> getLines() {
            return lines;
        }

        public void setLines(List<linesDTO> lines) {
            this.lines = lines;
        }

        public List<promptDTO> getForks() {
            return forks;
        }

        public void setForks(List<promptDTO> forks) {
            this.forks = forks;
        }
    }

    public static class linesDTO {
        private String name;
        /**
         * Each line holds its nodes in the order of the JSON array.
         */
        private List<nodesDTO> nodes;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public List<nodesDTO> getNodes() {
            return nodes;
        }

        public void setNodes(List<nodesDTO> nodes) {
            this.nodes = nodes;
        }
    }

    public static class nodesDTO {
        private String name;
        private String abbr;
        private int checked;
        private int dtccount;
        private int nodetype;
        private int status;
        /**
         * Through getString and setString this field takes the JSON key "string".
         */
        private String string;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getAbbr() {
            return abbr;
        }

        public void setAbbr(String abbr) {
            this.abbr = abbr;
        }

        public int getChecked() {
            return checked;
        }

        public void setChecked(int checked) {
            this.checked = checked;
        }

        public int getDtccount() {
            return dtccount;
        }

        public void setDtccount(int dtccount) {
            this.dtccount = dtccount;
        }

        public int getNodetype() {
            return nodetype;
        }

        public void setNodetype(int nodetype) {
            this.nodetype = nodetype;
        }

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public String getString() {
            return string;
        }

        public void setString(String string) {
            this.string = string;
        }
    }

    /**
     * Code 15.
     */
    public static class PlayMessage {
        public String title;
        public Row[] rows;
        public Column[] columns;
        public int selectedIndex;
        public boolean notifyWhenSelectRow;

        public enum Alignment {
            LEFT, CENTER, RIGHT
        }

        public static class Row {
            public String[] cols;
        }

        public static class Column {
            /**
             * fastjson writes the alignment by name, such as "CENTER".
             */
            public Alignment alignment;
            /**
             * The column's share of the width (all columns add up to 1).
             */
            public float widthScale;
        }
    }

    /**
     * Code 18: one page of a file as hex.
     */
    public static class HexMessage {
        public String title;
        public String sourceFile;
        /**
         * The page's bytes; the JSON carries them as hexData.
         */
        @JSONField(serialize = false)
        public byte[] data;
        /**
         * Because data is not serialized, hexData is the only place the page's bytes reach the
         * JSON; nothing in this class fills it from data.
         */
        public String hexData;
        public int pageIndex;
        public int pageCount;
        public int pageSize;

        public String toJsonString() {
            return JSON.toJSONString(this);
        }

        /**
         * A page change from the front end, with the edits made on the page left.
         */
        public static class AnyPageParameter {
            public int from;
            public int to;
            /**
             * Each entry gives a file offset and a new byte value, for bytes edited on the page
             * that is being left.
             */
            public HexInput[] data;
        }

        /**
         * One edited byte: its offset in the file and its new value.
         */
        public static class HexInput {
            public int index;
            public int value;
        }
    }

    /**
     * Code 19.
     */
    public static class ProgMessage {
        public String title;
        public ProgItem[] items;

        public static class ProgItem {
            public int id;
            public String value;
            public int flag;
            public String explain;
            public String buttonText;
        }
    }

    /**
     * Code 22.
     */
    public static class HiddenFuncMessage {
        public String title;
        public String prompt;
        public String binData;
        public DTCMessage.ButtonItem[] buttons;
        public InputMessage.InputField[] fields;
        public DataSource dataSource;
        public FunctionData functionData;

        public static class DataSource {
            public String hexContent;
            public int selectCount;
            public int selectIndex;
        }

        public static class FunctionData {
            public String hexContent;
            public String prompt;
        }
    }

    /**
     * Code 23: no reader could open the PDF; where to get one.
     */
    public static class PdfMessage {
        public String pdfReaderUrl;
    }

    /**
     * Code 24: cylinder power graph.
     */
    public static class PowerGraphMessage {
        public String title;
        public String helpContent;
        public DTCMessage.ButtonItem[] buttons;
        public int[] yLines;
        public int[] speedLines;
        /**
         * Each list element is one whole AirCylinder array; fastjson writes the field as an array
         * of arrays.
         */
        public List<AirCylinder[]> historyLines;
        public AirCylinder[] airCylinders;
        public EngineRoteSpeed engineRoteSpeed;

        public String toJsonString() {
            return JSON.toJSONString(this);
        }

        public static class AirCylinder {
            public int id;
            public String name;
            public int state;
            public int value;
        }

        public static class EngineRoteSpeed {
            public String name;
            public int value;
            public String unit;
            public float percent;
        }
    }

    /**
     * Codes 25 and 40: a control message of the given kind.
     */
    public static class CtrlMessage<T> {
        public int msgType;
        /**
         * fastjson writes data by its runtime type, for example CtrlPinMessage as {"showBtn":...}.
         * To read it back with a typed data field, the full generic type must be given, otherwise
         * data comes back as a JSONObject.
         */
        public T data;
    }

    public static class CtrlPinMessage {
        public boolean showBtn;
    }

    public static class CtrlIDMMessage {
        public String packName;
        /**
         * idm is a long, so a value above 2^53 may lose precision in a reader that holds JSON
         * numbers as doubles.
         */
        public long idm;
    }

    /**
     * Code 26.
     */
    public static class PictureMessage {
        public String title;
        public String prompt;
        public String path;
    }

    /**
     * Code 30: tips with pictures.
     */
    public static class AdasMessage {
        public String title;
        public String contentTitle;
        public String contentText;
        public DTCMessage.ButtonItem[] buttons;
        public PictureInfo[] images;

        public static class PictureInfo {
            public String url;
            public String tips;
        }
    }

    /**
     * Code 31.
     */
    public static class SInputMessage {
        public String title;
        public String prompt;
        public String contentText;
        public String imgUrl;
        public InputMessage.InputField[] fields;
    }

    /**
     * Code 32.
     */
    public static class ShelfMessage {
        public String title;
        public int focus;
        public GridMessage.GridRow[] rows;
        public DTCMessage.ButtonItem[] buttons;

        public String toJsonString() {
            return JSON.toJSONString(this);
        }
    }

    /**
     * Code 34.
     */
    public static class SmartMessage {
        public String title;
        public String bottomBtnText;
        public int bottomBtnState;
        public SmartItem[] items;

        public static class SmartItem {
            public String name;
            public String status;
            public String result;
            public int current;
            public int total;
            public String flag;
            public String button;
            public int btnState;
        }
    }

    /**
     * Code 35.
     */
    public static class TListMessage {
        public String title;
        public Item[] items;

        public String toJsonString() {
            return JSON.toJSONString(this);
        }

        public static class Item {
            public String text;
            public String help;
            public int status;
        }
    }

    /**
     * Code 36: voltage and temperature groups; all tells whether items hold every item or only
     * the changed ones.
     */
    public static class VTValueMessage {
        public String title;
        public boolean all;
        public GroupItem voltage;
        public GroupItem temperature;

        public String toJsonString() {
            return JSON.toJSONString(this);
        }

        public static class GroupItem {
            public String title;
            public String min;
            public String max;
            public Item[] items;
        }

        public static class Item {
            public int id;
            public String text;
            public String value;
        }
    }

    /**
     * Code 42: a form whose layout the engine sends as JSON and the front end reads as it is.
     */
    public static class FormMessage {
        public String title;
        public FormLayout formLayout;

        /**
         * As a JSONObject subclass, the layout is a map, so every key in the engine's JSON is kept
         * and written back unchanged, whatever its shape.
         */
        public static class FormLayout extends JSONObject {
        }
    }

    /**
     * Code 43: tire pressure screen.
     */
    public static class TpmsNewMessage {
        public int flag;
        public int idBase;
        public int curMenuType;
        public int DTCNum;
        public int DTCType;
        public int Diagnosised;
        public int pressureUnit;
        public int tempUnit;
        public int tireSelect;
        public String progInfo;
        public int progInfoState;
        public int progInfoTire;
        public int progProc;
        public boolean menuLearn;
        public String menuLearnTitle;
        public String menuLearnContent;
        public String sensorInfoTitleORIG;
        public String sensorInfoTitleDRARONEX;
        public CarInfo[] carInfos;
        public MenuItem[] menuItems;
        public TpmsMenu[] menus;
        public ProgItem[] progItems;
        public SensorInfoOrig[] origs;
        public SensorInfoDraronex[] sensorInfoXtools;
        public TpmsTire[] tires;

        public static class CarInfo {
            public String make;
            public String model;
            public String year;
        }

        public static class MenuItem {
            public String menuText;
            public int menuType;
            public int flagMenu;
        }

        public static class TpmsMenu {
            public int menuType;
            public TpmsButton[] buttons;
        }

        public static class TpmsButton {
            public int btnId;
            public String btnName;
            public boolean isEnabled;
        }

        public static class ProgItem {
            public String programID;
            public String programSn;
        }

        public static class SensorInfoOrig {
            public String sensorInfoKeyORIG;
            public String sensorInfoValueORIG;
        }

        public static class SensorInfoDraronex {
            public String sensorInfoKeyDRARONEX;
            public String sensorInfoValueDRARONEX;
        }

        public static class TpmsTire {
            public String OBDID;
            public int obdType;
            public String activeId;
            public int activeIdType;
            public int activeState;
            public String pressure;
            public int pressureType;
            public String batteryInfo;
            public int batteryType;
            public String bubbleInfo;
            public int bubbleType;
            public String programID;
            public String programSn;
            public String sensorInfoFreq;
            public String sensorInfoTemp;
        }
    }

    /**
     * Code 17: cloud PIN and payment states.
     */
    public static class ZooMessage {
        public int msgType;
        public String tradeState;
        public CloudServiceState cloudServiceState;
        public PayInformation payInformation;
        public PayMechanism payMechanism;

        public static class CloudServiceState {
            public String serviceName;
            public int code;
            public int subCode;
            public String subCodeText;
        }

        public static class PayInformation {
            public String title;
            public String goodName;
            /**
             * Price and amount are doubles, so fastjson writes them as JSON numbers, not as
             * strings.
             */
            public double price;
            public double amount;
        }

        public static class PayMechanism {
            public String goodName;
            public double price;
            public double amount;
            /**
             * Each mechanism pairs a payType with its QR code data, given both as qrcode and as
             * qrcodeImage.
             */
            public Mechanism[] mechanisms;

            public static class Mechanism {
                public String payType;
                public String qrcode;
                public String qrcodeImage;
            }
        }
    }
}
