/*
 * Turns diagnostic messages for a topology screen into JSON and posts it to the front end, and
 * tells the context which item window and key to unlock next. A message whose header mark is 0xFF
 * only triggers a visible-range report. Any other message is parsed from its body into a
 * SpecMessage and a TopologicalDiagramBean, handed to onNotification, and closed by
 * endProcessShow. When the UI version is at least 622, onNotification sends only the items and
 * nodes that changed since the last stored bean (diagramBean). User input sets the row, range and
 * key state that the next message reads.
 */
package com.draronex.appcore.diagnosis;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.draronex.appcore.INotificationListener;
import com.draronex.diagnostic.fwcom.ByteUtils;
import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DAVMDummyServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.draronex.legacycore.SharedMessage;
import com.ralmezo.umeng.UMengEvent;
import com.ralmezo.umeng.UMengHelper;

import io.netty.util.internal.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class PtTopoProcessor extends DiagnosisProcessor implements INotificationListener<DiagnosticMessage.SpecMessage>{
	private ByteUtils.Finder finder;
	/**
	 * Visible item window set by key -2 input; both 0 means no window, and it is reset when a
	 * message carries no rows or key 65532 is sent.
	 */
	private AtomicInteger rangeFromIndex, rangeToIndex;
	private int rowCount, focusIndex;
	private DiagnosticMessage.SpecMessage lastSpecMessage;
	private UserInput lastInput;
	/**
	 * Row index chosen by user input, used at most once by parseFocusIndex; -1 means none.
	 */
	private AtomicInteger lastspecRowIndex;
	private String currentMsg = "";
	/**
	 * Baseline for diffing, a JSON copy of the last full bean; null forces the next notification
	 * to carry full data.
	 */
	private DiagnosticMessage.TopologicalDiagramBean diagramBean ; //record last data
	private boolean currentModel ;//false=diff ,true = all data
	private int lastrowCount = 0;//The number of data items returned last time is used to determine the showMode
	protected PtTopoProcessor(ProcessorContext context,int ptType) {
		super(context, ptType);
	}
	
	/**
	 * The counters are created only once and keep their values across re-entries, while focus and
	 * row count start from zero on each entry.
	 */
	@Override protected void onEnter(int from) {
		UMengHelper.onEvent(UMengEvent.DiagTopology);
		if (rangeFromIndex == null) rangeFromIndex = new AtomicInteger(0);
		if (rangeToIndex == null )  rangeToIndex = new AtomicInteger(0);
		if (lastspecRowIndex == null ) lastspecRowIndex = new AtomicInteger(-1);
		focusIndex = 0;
		rowCount = 0;
	}
	
	@Override
	protected void onExit(int to) {
		// Leaving to state 4, 15 or 17 drops the baseline, so the next entry starts with full
		// data.
		if(to == 4 || to == 15 || to == 17){
			diagramBean = null;
		}

	}
	
	@Override protected void onProcess(DAVMServiceClient client, SharedMessage message, DAVMNotification notification) {
		// Neither branch uses the client, which is why the dummy path can pass null for it.
		if(message.getHeader().getFixedHeader().getMark() == 0xFF){
			processVisibleRange(client, message);
		}else{
			processShow( client,  message);
		}
	}
	@Override protected void onProcessDummy(DAVMDummyServiceClient client, SharedMessage message, DummyDAVMNotification notification) {
		onProcess(null, message, null);
	}
	/**
	 * Records the input for endProcessShow and updates row and range state from its numeric string
	 * parameters; Integer.valueOf throws on a non-numeric parameter.
	 */
	@Override protected synchronized boolean onUserInput(UserInput input){
		lastInput = input;
		boolean valid = (input.getParameters() != null) && (input.getParameters().length > 0);
		// With no parameters nothing is recorded beyond lastInput, and the method returns true.
		if(!valid)
			return !valid;
		if(input.getKey() == -1){
			lastspecRowIndex.set(Integer.valueOf(input.getParameters()[0]));
			lastInput.consume();
		}
		else if(input.getKey() == -2 && input.getParameters().length == 2){
			rangeFromIndex.set(Integer.valueOf(input.getParameters()[0]));
			rangeToIndex.set(Integer.valueOf(input.getParameters()[1]));
			lastInput.consume();
		}
		// These keys clear the baseline, so the next notification sends the full diagram instead
		// of a diff.
		if(input.getKey() == 0 || input.getKey() == 65532 || input.getKey() == 2){
			diagramBean = null;
		}
		// Keys 0 to 10 with exactly one parameter also carry a row index, without consuming the
		// input.
		if(input.getKey()>= 0 && input.getKey()<=10 && input.getParameters().length == 1){
			lastspecRowIndex.set(Integer.valueOf(input.getParameters()[0]));
		}
		return valid;
	}
	public synchronized void onNotification(DiagnosticMessage.SpecMessage notification) {
		if(notification == null){
			return;
		}
		String message = "";
		// On newer UIs the bean is diffed against the baseline; older UIs get the whole
		// SpecMessage as JSON.
		if(checkUIVersion()){
			if(notification.topologicalDiagramBean!=null){
				// Serialized before filterData runs, because filterData removes unchanged entries
				// from the notification's bean and the stored baseline must stay complete.
				String newData = JSON.toJSONString(notification.topologicalDiagramBean);
				if(diagramBean!=null){
					message = filterData(notification.topologicalDiagramBean);//filter data
					// An empty result means filterData failed, so a full copy marked showMode is
					// sent instead.
					if(StringUtil.isNullOrEmpty(message)){
						DiagnosticMessage.TopologicalDiagramBean fullBean = JSONObject.parseObject(newData,
								DiagnosticMessage.TopologicalDiagramBean.class);
						fullBean.showMode = true;
						message = JSON.toJSONString(fullBean);
					}
				}else{
					// Clearing currentMsg makes sure the full data is posted even if it equals the
					// previous text.
					currentMsg ="";
					message = newData;
				}
				if(StringUtil.isNullOrEmpty(newData)){
					diagramBean = notification.topologicalDiagramBean;
				}else{
					diagramBean = JSONObject.parseObject(newData,
							DiagnosticMessage.TopologicalDiagramBean.class);
				}
			}
		}else{
			message = notification.toJsonString();
		}
		// Identical text is not posted again; code 37 tags the topology body for the front end.
		if(!currentMsg.equals(message)){
			getContext().getGlobalDiagnosticMessage().setBody(message);
			getContext().getGlobalDiagnosticMessage().setCode(37);
			getContext().postDiagnosticMessageToFrontEnd();
			currentMsg = message;
		}
		notification.recycle();
	}
    private synchronized void processVisibleRange(DAVMServiceClient client, SharedMessage message) {
		// Example with 25 rows: range 5..12 gives begin 5, count 12; range 30..0 gives begin 0,
		// count 10; range 0..40 gives count 25. With no rows the begin and count are both 0.
		int valIndexAct = 65529, itemIndexBegin = 0, itemCountPerPage = 10;
		if (rowCount > 0) {
			int indexBegin = rangeFromIndex.get(), indexEnd = rangeToIndex.get();
			if (indexBegin >= rowCount)
				indexBegin = 0;
			itemIndexBegin = indexBegin;
			if (indexEnd >= rowCount)
				itemCountPerPage = rowCount;
			else{
				if(indexEnd == 0 ){
					if(rowCount>10){
						itemCountPerPage = 10;
					}else{
						itemCountPerPage = rowCount;
					}
				}
				else itemCountPerPage = indexEnd;
			}
		} else
			itemCountPerPage = 0;
		getContext().unlockUsedByCdsAct(valIndexAct, itemIndexBegin, itemCountPerPage);
	}
	private synchronized void processShow(DAVMServiceClient client, SharedMessage message) {
		lastSpecMessage = DiagnosticMessage.SpecMessage.newInstance();
		lastSpecMessage.title = MiscUtils.deleteSpecifiedCharactersForJsonFast(message.getHeader().getTitle());
		rowCount = message.getHeader().getFixedHeader().getItemCount();
		// showMode is true when this message has fewer items than the previous one, for example 12
		// and then 9.
		currentModel = lastrowCount > rowCount? true:false;
		lastrowCount = rowCount;
		if (null == finder) finder = new ByteUtils.Finder();
		// Reads the body from its start offset; every later read must follow the wire order:
		// items, buttons, prompt string, then the optional @NEWUIDATA1 block.
		finder.setSource(message.getBody(), message.getBodyIndex());
		
		boolean bRetCodeOk;
		if(rowCount>0) {
			bRetCodeOk = parseItems(finder);
		}
		else {
			// An empty message still gets an empty items array, which the status loop and
			// Arrays.asList below require, and it clears the range and row state.
			lastSpecMessage.items = null;
			lastSpecMessage.items  = new DiagnosticMessage.ACTMessage.ACTItem[0];
			rangeFromIndex.set(0);
			rangeToIndex.set(0);
			lastspecRowIndex.set(-1);
			bRetCodeOk = true;
		}
		// Runs even when item parsing failed, so a pending row index is used or dropped either
		// way.
		parseFocusIndex(message);
		if(bRetCodeOk){
			parseButtons(finder, message);
			// The prompt is read raw here and parsed as JSON for promptDTO below; only the copy
			// stored in prompt has its characters stripped.
			String promptStr = finder.nextCString("UTF-8");
			if(message.getHeader().getInfo().equals("@NEWUIDATA1")){
				lastSpecMessage.isNew = 1;
				lastSpecMessage.status = finder.nextByte();
				// The extension holds one status short per item, in item order, followed by an
				// update block whose DTC records are five strings each.
				for(int i = 0;i < lastSpecMessage.items.length; i++){
					lastSpecMessage.items[i].status = finder.nextShort();
				}
				lastSpecMessage.isUpdate = finder.nextByte();
				if(lastSpecMessage.isUpdate == 1){
					lastSpecMessage.updateIndex = finder.nextShort();
					lastSpecMessage.dtcCount = finder.nextShort();
					lastSpecMessage.dtcItems=null;
					if( lastSpecMessage.dtcCount>0){
						lastSpecMessage.dtcItems = new DiagnosticMessage.SpecMessage.DtcItem[lastSpecMessage.dtcCount];
						for(int i=0; i<lastSpecMessage.dtcCount;i++){
							DiagnosticMessage.SpecMessage.DtcItem item = new DiagnosticMessage.SpecMessage.DtcItem();
							item.code = finder.nextCString("UTF-8");
							item.text = finder.nextCString("UTF-8");
							item.status = finder.nextCString("UTF-8");
							item.help = finder.nextCString("UTF-8");
							item.info = finder.nextCString("UTF-8");
							lastSpecMessage.dtcItems[i] = item;
						}
					}
				}
			}
			
			lastSpecMessage.prompt = MiscUtils.deleteSpecifiedCharactersForJsonFast(promptStr);
			lastSpecMessage.winLeftIndex = message.getHeader().getFixedHeader().getItemIndex();
			lastSpecMessage.winRightIndex = focusIndex;
			lastSpecMessage.topologicalDiagramBean = new DiagnosticMessage.TopologicalDiagramBean();
			lastSpecMessage.topologicalDiagramBean.title = lastSpecMessage.title;
			// A prompt that is not valid JSON makes this parse throw, which ends processShow
			// before endProcessShow runs.
			lastSpecMessage.topologicalDiagramBean.promptDTO = JSONObject.parseObject(promptStr,
				DiagnosticMessage.promptDTO.class);
			lastSpecMessage.topologicalDiagramBean.winLeftIndex = lastSpecMessage.winLeftIndex;
			lastSpecMessage.topologicalDiagramBean.winRightIndex = focusIndex;
			// Copied into ArrayLists because Arrays.asList is fixed-size and fiterItem removes
			// elements from the list it is given.
			List<DiagnosticMessage.ACTMessage.ACTItem> cacheItems = Arrays.asList(lastSpecMessage.items);
			lastSpecMessage.topologicalDiagramBean.items = new ArrayList<DiagnosticMessage.ACTMessage.ACTItem>(cacheItems);
			List<DiagnosticMessage.DTCMessage.ButtonItem> cacheButtons = Arrays.asList(lastSpecMessage.buttons);
			lastSpecMessage.topologicalDiagramBean.buttons = new ArrayList<DiagnosticMessage.DTCMessage.ButtonItem>(cacheButtons);
			lastSpecMessage.topologicalDiagramBean.showMode = currentModel;
			// The shrink flag applies to one message only.
			currentModel = false;
			lastSpecMessage.topologicalDiagramBean.isNew = lastSpecMessage.isNew;
			lastSpecMessage.topologicalDiagramBean.status = lastSpecMessage.status;
			lastSpecMessage.topologicalDiagramBean.dtcCount = lastSpecMessage.dtcCount;
			lastSpecMessage.topologicalDiagramBean.dtcItems = lastSpecMessage.dtcItems;
			lastSpecMessage.topologicalDiagramBean.isUpdate = lastSpecMessage.isUpdate;
			lastSpecMessage.topologicalDiagramBean.updateIndex = lastSpecMessage.updateIndex;
			MiscUtils.sleep(100);
			onNotification(lastSpecMessage);
		}
		
		
		// Always runs, whether or not parsing succeeded, so the context is unlocked for the next
		// message.
		endProcessShow(message.getHeader().getFixedHeader().getItemIndex(), focusIndex);
		lastSpecMessage = null;
	}
    /**
     * Picks the key to report: the key of a pending valid input, with -1 and -2 mapped to 65529,
     * or 65529 when no input is pending. Any input that is used is consumed so it is not sent
     * twice.
     */
    private synchronized void endProcessShow(int index, int focus) {
		int valIndexAct = -1;
		if(lastInput !=null && lastInput.isValid()) {
			if (lastInput.getKey() == -1 || lastInput.getKey() == -2) {
				valIndexAct = 65529;
			}else{
				valIndexAct = lastInput.getKey();
			}
			lastInput.consume();
		}else valIndexAct = 65529;


		int watchFlag = index;
		int startIndex = rangeFromIndex.get();
		int endIndex = rangeToIndex.get();
		// With a window set, the item index is clamped into it. Window 5..12: index 3 gives 5,
		// index 15 or 12 gives 12, and index 8 stays 8.
		if(startIndex > 0 || endIndex > 0){
			if(index < startIndex)
				watchFlag = startIndex;
			else if(index >= endIndex)
				watchFlag = endIndex;
		}

		Log.d("->topo", "selectIndex=" + valIndexAct + ",itemIndex=" + watchFlag + ",focusIndex=" + focus);
		getContext().unlockUsedByCdsAct(valIndexAct, watchFlag, focus);
		if(valIndexAct == 0 || valIndexAct == 65532){
			diagramBean = null;
		}

		// Key 65532 also resets the window, the row index and the row count, as an empty message
		// does.
		if(valIndexAct == 65532){
			rangeFromIndex.set(0);
			rangeToIndex.set(0);
			lastspecRowIndex.set(-1);
			rowCount =0;
		}
	}
	/**
	 * Each item starts with an array marker, followed by name, value and unit strings; id is its
	 * position. Any read error returns false and leaves the array partly filled.
	 */
	private boolean parseItems(ByteUtils.Finder finder) {
		lastSpecMessage.items = null;
		lastSpecMessage.items = new DiagnosticMessage.ACTMessage.ACTItem[rowCount];
		int i = 0;
		try {
			while (i < lastSpecMessage.items.length) {
				DiagnosticMessage.ACTMessage.ACTItem item = new DiagnosticMessage.ACTMessage.ACTItem();
				finder.nextArray();
	
				item.id = i;
				item.name = finder.nextCString("UTF-8");
				item.name = MiscUtils.deleteSpecifiedCharactersForJsonFast(item.name);
				item.value = finder.nextCString("UTF-8");
				item.value = MiscUtils.deleteSpecifiedCharactersForJsonFast(item.value);
				item.unit = finder.nextCString("UTF-8");
				item.unit = MiscUtils.deleteSpecifiedCharactersForJsonFast(item.unit);
				
				lastSpecMessage.items[i++] = item;
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	/**
	 * The header focus wins unless it is 0xffff; then a pending row index is used, and otherwise
	 * the previous focus stays.
	 */
	private void parseFocusIndex(SharedMessage message) {
		if (message.getHeader().getFixedHeader().getFocusIndex() != 0xffff)
			focusIndex = message.getHeader().getFixedHeader().getFocusIndex();
		else if (lastspecRowIndex.get() > -1)
			focusIndex = lastspecRowIndex.get();
		
		// Cleared so that one user choice affects only one message.
		lastspecRowIndex.set(-1);
	}
	/**
	 * The header flag gives the button count; each button is a text string followed by an enable
	 * byte, and its key is its position.
	 */
	private  void parseButtons(ByteUtils.Finder finder, SharedMessage message) {
		int flag = message.getHeader().getFixedHeader().getFlag();
		lastSpecMessage.buttons = new DiagnosticMessage.DTCMessage.ButtonItem[flag];
		for (int i = 0; i < flag; i++) {
			DiagnosticMessage.DTCMessage.ButtonItem item = new DiagnosticMessage.DTCMessage.ButtonItem();
			item.key = i;
			item.mask = 0;
			item.text = MiscUtils.deleteSpecifiedCharactersForJsonFast(finder.nextCString("UTF-8"));
			item.enabled = finder.nextByte() != 0;
			lastSpecMessage.buttons[i] = item;
		}
	}

	/**
	 * Dots are removed before parsing: "6.2.2" becomes 622 and passes, "6.2.1" becomes 621 and
	 * fails. A version with no dot, or with non-digits, gives false.
	 */
	private boolean checkUIVersion() {
		boolean result = false;
		String uiVersion = getContext().getApplicationContext().getEnvironmentBuilder().getEnvironment().getUiVersionName();
		if(!StringUtil.isNullOrEmpty(uiVersion) && uiVersion.contains(".")){
			try {
				int version = Integer.parseInt(uiVersion.replace(".", ""));
				if(version>=622){
					result = true;
				}
			}catch (Exception e){
				e.printStackTrace();
			}
		}
		return result;
	}
	/**
	 * Returns the new bean as JSON with unchanged items and nodes removed, or the full bean with
	 * showMode set when a count differs. Prompt lines are compared only when both prompt names
	 * match. Any exception returns "", which onNotification treats as "send full data".
	 */
	private String filterData(DiagnosticMessage.TopologicalDiagramBean tempDiagramBean){
		String promp = "";//new data promp
		try {
			if(diagramBean == null || tempDiagramBean == null){
				return JSON.toJSONString(tempDiagramBean);
			}
			if(diagramBean.items!=null&&tempDiagramBean.items!=null){
				// A changed item count cannot be diffed by id, so the full bean is sent.
				if(tempDiagramBean.items.size() != diagramBean.items.size()){
					tempDiagramBean.showMode = true;
					return JSON.toJSONString(tempDiagramBean);
				}
				tempDiagramBean.items = fiterItem(diagramBean.items,tempDiagramBean.items);//过滤part
			}
			if(diagramBean.promptDTO !=null && tempDiagramBean.promptDTO !=null
					&& tempDiagramBean.promptDTO.getName().equals(diagramBean.promptDTO.getName())  ){
				if(tempDiagramBean.promptDTO.getForks() !=null && tempDiagramBean.promptDTO.getForks().size()>0){//含有分支
					if(diagramBean.promptDTO.getForks() !=null && diagramBean.promptDTO.getForks().size() > 0){//之前含有分支
						for(int i=0; i<tempDiagramBean.promptDTO.getForks().size();i++){
							DiagnosticMessage.promptDTO tempforkBean = tempDiagramBean.promptDTO.getForks().get(i);
							for(int j=0; j<diagramBean.promptDTO.getForks().size();j++){
								DiagnosticMessage.promptDTO forkBean = diagramBean.promptDTO.getForks().get(j);
								if(tempforkBean == null || forkBean ==null ){
									continue;
								}
								if(tempforkBean.getName().equals(forkBean.getName())){
									if(tempforkBean.getLines() !=null && forkBean.getLines()!=null
											&& tempforkBean.getLines().size()>0 && forkBean.getLines().size()>0){
										if(forkBean.getLines().size() != tempforkBean.getLines().size()){
											tempDiagramBean.showMode = true;
											return JSON.toJSONString(tempDiagramBean);
										}
										// templinesDTO comes from the stored fork and linesDTO
										// from the new one; lines are matched by name.
										for(int n=0;n<forkBean.getLines().size();n++){
											DiagnosticMessage.linesDTO templinesDTO = forkBean.getLines().get(n);
											for(int m=0; m<tempforkBean.getLines().size();m++){
												DiagnosticMessage.linesDTO linesDTO = tempforkBean.getLines().get(m);
												if(StringUtil.isNullOrEmpty(linesDTO.getName())||StringUtil.isNullOrEmpty(templinesDTO.getName())){
													continue;
												}
												if(linesDTO.getName().equals(templinesDTO.getName()) && linesDTO.getNodes()!=null && templinesDTO.getNodes()!=null){
													// Node counts that differ force full data only when
													// the stored line had nodes; a newly filled line is
													// diffed instead, and since nothing matches, all its
													// nodes are kept.
													if(linesDTO.getNodes().size() != templinesDTO.getNodes().size() &&(templinesDTO.getNodes().size() >0)){// 节点数量变化全部显示
														tempDiagramBean.showMode = true;
														return JSON.toJSONString(tempDiagramBean);
													}
													List<DiagnosticMessage.nodesDTO> asList = filterNodes(linesDTO.getNodes(),templinesDTO.getNodes());
													tempDiagramBean.promptDTO.getForks().get(i).getLines().get(m).setNodes(asList);
												}
											}
										}
									}
								}
							}
						}
					}
				}else if( ( tempDiagramBean.promptDTO.getLines() != null && tempDiagramBean.promptDTO.getLines().size()>0 )
						&&diagramBean.promptDTO.getLines()!=null&&diagramBean.promptDTO.getLines().size()>0){
					// Prompt without forks: the same line and node checks as above, applied to the
					// top-level lines.
					if(diagramBean.promptDTO.getLines().size() != tempDiagramBean.promptDTO.getLines().size() ){
						tempDiagramBean.showMode = true;
						return JSON.toJSONString(tempDiagramBean);
					}
					for (int i =0 ; i<diagramBean.promptDTO.getLines().size();i++){
						DiagnosticMessage.linesDTO dataLines = diagramBean.promptDTO.getLines().get(i);
						for(int j=0; j<tempDiagramBean.promptDTO.getLines().size();j++){
							DiagnosticMessage.linesDTO tempDataLines = tempDiagramBean.promptDTO.getLines().get(j);
							if(StringUtil.isNullOrEmpty(tempDataLines.getName())||StringUtil.isNullOrEmpty(dataLines.getName())){
								continue;
							}
							if(tempDataLines.getName().equals(dataLines.getName()) && tempDataLines.getNodes()!=null && dataLines.getNodes()!=null ){
								if( tempDataLines.getNodes().size() != dataLines.getNodes().size() && (dataLines.getNodes().size() > 0) ){//节点数量变化全部显示
									tempDiagramBean.showMode = true;
									return JSON.toJSONString(tempDiagramBean);
								}
								List<DiagnosticMessage.nodesDTO> asList = filterNodes(tempDataLines.getNodes(), dataLines.getNodes());
								tempDiagramBean.promptDTO.getLines().get(j).setNodes(asList);
							}
						}
					}
				}
			}
			promp = JSON.toJSONString(tempDiagramBean);
		}catch (Exception e){
			e.printStackTrace();
			promp = "";
		}
		return promp;
	}

	/**
	 * Removes in place from the first list every node equal on all seven fields to some node in
	 * the second, and returns the first list. Example: first [A, B], second [A] leaves [B]. A null
	 * or empty first list returns the second list unchanged.
	 */
	public static List<DiagnosticMessage.nodesDTO> filterNodes(List<DiagnosticMessage.nodesDTO> firstArrayList, List<DiagnosticMessage.nodesDTO> secondArrayList) {
		if(firstArrayList == null || firstArrayList.size() ==0){
			return secondArrayList;
		}
		try{
			for (int i=0;i<firstArrayList.size();i++) {
				DiagnosticMessage.nodesDTO firstValue = firstArrayList.get(i);
				for (int j=0;j<secondArrayList.size();j++) {
					DiagnosticMessage.nodesDTO secondValue = secondArrayList.get(j);
					if (firstValue.getName().equals(secondValue.getName()) 
							&& firstValue.getAbbr().equals(secondValue.getAbbr())
							&& firstValue.getChecked() == secondValue.getChecked() 
							&& firstValue.getDtccount() == secondValue.getDtccount()
							&& firstValue.getString().equals(secondValue.getString()) 
							&& firstValue.getStatus() == secondValue.getStatus()
							&& firstValue.getNodetype() == secondValue.getNodetype()) {
						firstArrayList.remove(firstValue);
						// Stepping back keeps the element that shifted into slot i from being
						// skipped.
						i--;
						break;
					} 
				}
			}
		}catch (Exception e){
			// An exception partway leaves the removals made so far, and that partial list is
			// returned.
			e.printStackTrace();
		}
		return firstArrayList;
	}

	/**
	 * Mirror of filterNodes for items: removes in place from the second list each item whose id,
	 * name, value and unit match an item in the first, and returns the second list, so only
	 * changed items remain.
	 */
	public static List<DiagnosticMessage.ACTMessage.ACTItem> fiterItem(List<DiagnosticMessage.ACTMessage.ACTItem> firstArrayList, List<DiagnosticMessage.ACTMessage.ACTItem> secondArrayList) {

		try {
			for (int i=0;i<secondArrayList.size();i++) {
				DiagnosticMessage.ACTMessage.ACTItem secondValue = secondArrayList.get(i);
				for (int j=0;j<firstArrayList.size();j++) {
					DiagnosticMessage.ACTMessage.ACTItem firstvalue = firstArrayList.get(j);
					if (secondValue.id == firstvalue.id && secondValue.name.equals(firstvalue.name) 
							&& secondValue.value.equals(firstvalue.value) && secondValue.unit.equals(firstvalue.unit)) {
						secondArrayList.remove(secondValue);
						i--;
						break;
					} 
				}
			}
		}catch (Exception  e){
			e.printStackTrace();
		}
		return secondArrayList;
	}
}
