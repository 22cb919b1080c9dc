/*
 * Handles one cloud PIN purchase request. doProcess checks the login session, reads a function id
 * and a UTF-8 string from the finder, stores them in a single reused MainRunnable and submits it
 * to the executors. On a worker thread, the runnable calls the cloud auth service and answers on
 * two channels. It sends a binary body to the DAVM side through the shared message, and a JSON
 * ZooMessage to the front end with type 17. The runnable keeps its fields between submissions, so
 * call order matters: later calls read the price query stored by function 0, and functions 2 and 3
 * read the request id stored by function 1.
 */
package com.draronex.appcore.zoo;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.DiagnosticMessage;
import com.draronex.dcloud.NetPadCloudAuthService;
import com.draronex.dcloud.models.AdvanceQueueAlgServiceParameter;
import com.draronex.dcloud.models.BooleanServiceResult;
import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.PayServiceParameter;
import com.draronex.dcloud.models.PayServiceResult;
import com.draronex.dcloud.models.StringServiceParameter;
import com.draronex.dcloud.models.StringServiceResult;
import com.draronex.diagnostic.fwcom.ByteUtils;

import java.io.UnsupportedEncodingException;

public class ZooAdvanceQueueAlgProcessor extends ZooProcessorBase {

    /**
     * Ids above USER_FUNC_BASE carry a pay account string instead of JSON parameters; doProcess
     * sends them straight to the runnable without refreshing session data.
     */
    public static final int USER_FUNC_BASE = 100;
    public static final int PAY_QUESTION_OK = 101;
    public static final int PAY_QUESTION_CANCEL = 102;
    public static final int PAY_CARD_OK=103;
    public static final int PAY_CANCEL=104;
    public static final int PAY_QUERY_STATE=105;

    /**
     * One instance serves every request, so the last price query, request id, trade id and QR code
     * stay from one submission to the next. Each new submission overwrites funcId and the other
     * setter values in place.
     */
    private MainRunnable runnable = new MainRunnable();

    @Override
    protected void doProcess(ByteUtils.Finder finder) {
        // The runnable's error paths write codes into cloudServiceState, so it has to exist before
        // any of them runs.
        if(getCurrentZooMessage().cloudServiceState == null) {
            getCurrentZooMessage().cloudServiceState = new DiagnosticMessage.ZooMessage.CloudServiceState();
        }

        OperatingResult session = getContext().getSessionManager().getCurrentSession();
        // A missing session, a positive error code or an empty result all count as invalid. Each
        // is reported as code 20004 to the front end before any byte of the request is read.
        if(session == null || session.ErrorCode > 0 || session.Result == null) {
            getCurrentZooMessage().cloudServiceState.code = 20004;
            getCurrentZooMessage().cloudServiceState.subCode = 0;
            getCurrentZooMessage().cloudServiceState.subCodeText = "session invalid";
            // 255 << 8 | 252 is 0xFFFC, the same selected index every failure reply in this file
            // sends to the DAVM side.
            getProcessorContext().unlock(255 << 8 | 252);
            getMessageNotifier().sendMessageToFrontEnd(JSON.toJSONString(getCurrentZooMessage()), 17);
            // A new login is started after the report and the method returns, so this request is
            // dropped rather than queued until the login finishes.
            getContext().getSessionManager().login();
            return;
        }

        // The id is read as a short. It passes only if it is 0 to 3 or at least USER_FUNC_BASE.
        // For example, 2 passes, 7 is rejected, and 101 passes because the second test fails.
        final int FNTN_ID = finder.nextShort();
        if((FNTN_ID > 3 || FNTN_ID < 0) && FNTN_ID < USER_FUNC_BASE) {
            getProcessorContext().unlock(255 << 8 | 252);
            return;
        }
        runnable.setFuncId(FNTN_ID);
        // The test is strictly greater, so id 100 passes validation but takes the parameter path
        // below and then matches no case in run.
        if(FNTN_ID > USER_FUNC_BASE) {
            // Only payAccount is replaced on this path. sessionId, serialNo and diagnoticParameter
            // keep the values from the last non-pay request; for example, startTradeByBalance pays
            // with that earlier serialNo.
            runnable.setPayAccount(finder.nextCString("UTF-8"));
            getExecutors().submit(runnable);
            return;
        }
        String params = finder.nextCString("UTF-8");
        // An empty or missing parameter string is answered directly with a fixed NUL-terminated
        // body, bypassing setDavmBody's layout, and no front-end message is sent.
        if(TextUtils.isEmpty(params)) {
            getCurrentSharedMessage().getHeader().getFixedHeader().setSelectedIndex(255 << 8 | 252);
            getCurrentSharedMessage().setBody(new byte[]{112,97,114,97,109,101,116,101,114,105,110,118,97,108,105,100, 0});
            getMessageNotifier().sendMessageToDAVM(getCurrentSharedMessage());
            return;
        }

        runnable.setDiagnoticParameter(params  );
        // The cast assumes the session result is a LoginServiceResult; the session check above
        // only guarantees it is not null.
        runnable.setSessionId(((LoginServiceResult)session.Result).SessionID);
        runnable.setSerialNo(((LoginServiceResult)session.Result).SerialNo);

        getExecutors().submit(runnable);
    }

    class MainRunnable implements Runnable {

        private int funcId;

        private String diagnoticParameter;
        private PayServiceParameter.QueryPinPriceParameter queryPinPriceParameter;
        private String sessionId;
        private String serialNo;
        private String payAccount;

        private OperatingResult<PayServiceResult.QueryPinPriceResult> queryPinPriceResult;

        private String lastRequestId;
        private String lastTradeId;
        private String lastQrcode;

        public int getFuncId() {
            return funcId;
        }

        public void setFuncId(int funcId) {
            this.funcId = funcId;
        }

        public String getDiagnoticParameter() {
            return diagnoticParameter;
        }

        public void setDiagnoticParameter(String diagnoticParameter) {
            this.diagnoticParameter = diagnoticParameter;
        }

        public String getSessionId() {
            return sessionId;
        }

        public void setSessionId(String sessionId) {
            this.sessionId = sessionId;
        }

        public String getSerialNo() {
            return serialNo;
        }

        public void setSerialNo(String serialNo) {
            this.serialNo = serialNo;
        }

        public String getPayAccount() {
            return payAccount;
        }

        public void setPayAccount(String payAccount) {
            this.payAccount = payAccount;
        }

        @Override
        public void run() {
            // A new service client is built on every run from the cloud pad service URI in the
            // current model profile.
            NetPadCloudAuthService authService = new NetPadCloudAuthService(getContext().getEnvironmentBuilder().getEnvironment().getSettings().getModelProfile().getCloudPadServiceUri());
            switch (funcId) {
                case 0: //QueryPrice
                    queryPinPrice(authService);
                    break;
                case 1:
                    getVWPin(authService);
                    break;
                case 2:
                    getVWPinOrder(authService);
                    break;
                case 3:
                    getVWPinState(authService);
                    break;

                // After startTradeByBalance returns, whatever it sent is followed by a second DAVM
                // message with code 404, "Pay canceled" and 0xFFFC.
                case PAY_QUESTION_OK:
                    startTradeByBalance(authService);
                    setDavmBody(404, "Pay canceled");
                    notifyDavm(255 << 8 | 252);
                    break;
                case PAY_QUESTION_CANCEL:
                    setDavmBody(404, "User canceled");
                    notifyDavm(255 << 8 | 252);
                    break;
                case PAY_CARD_OK:
                    startTrade(authService, payAccount, "CARD");
                    break;
                case PAY_CANCEL:
                    setDavmBody(404, "Pay canceled");
                    notifyDavm(255 << 8 | 252);
                    break;
                case PAY_QUERY_STATE:
                    checkTradeStateByQrcode(authService);
                    break;
                default:
                    break;
            }
        }

        /**
         * Clears lastTradeId first, so a following getVWPin sends a null PayId unless a payment
         * step sets it again. The parsed parameter and the result are kept in fields because
         * getVWPin, getVWPinOrder, getVWPinState and startTrade read them later.
         */
        private void queryPinPrice(NetPadCloudAuthService authService) {
            lastTradeId = null;
            // The diagnostic parameter must be JSON matching QueryPinPriceParameter. CultureInfo
            // and SessionID are then overwritten, whatever the JSON held.
            queryPinPriceParameter = JSON.parseObject(diagnoticParameter, PayServiceParameter.QueryPinPriceParameter.class);
            queryPinPriceParameter.CultureInfo = "en-US";
            queryPinPriceParameter.SessionID = sessionId;
            queryPinPriceResult = authService.queryPinPrice(queryPinPriceParameter);
            DiagnosticMessage.ZooMessage zooMessage = getCurrentZooMessage();
            zooMessage.cloudServiceState.serviceName = "QueryPrice";

            // Three outcomes: a null result is treated as a lost connection (code 20001), a
            // positive ErrorCode as a service error (code 20002 with the service's code and
            // message), and anything else goes on to processPrice.
            if(queryPinPriceResult != null) {
                if(queryPinPriceResult.ErrorCode > 0) {
                    setDavmBody(404, "QueryPinPrice (" + queryPinPriceResult.ErrorCode + ")");
                    notifyDavm(255 << 8 | 252);

                    zooMessage.msgType = 3;
                    zooMessage.cloudServiceState.code = 20002;
                    zooMessage.cloudServiceState.subCode = queryPinPriceResult.ErrorCode;
                    zooMessage.cloudServiceState.subCodeText = queryPinPriceResult.Message;

                    notifyClient();
                } else {
                    processPrice(authService, queryPinPriceResult, queryPinPriceParameter);
                }
            } else {
                setDavmBody(404, "connection lost");
                notifyDavm(255 << 8 | 252);

                // Waits one second between the DAVM reply and the front-end notice on this path
                // only; an interruption is ignored and the notice is still sent.
                try {
                    Thread.sleep(1000);
                } catch (Exception e){
                }

                // msgType 3 accompanies every cloudServiceState error that the runnable sends to
                // the front end.
                zooMessage.msgType = 3;
                zooMessage.cloudServiceState.code = 20001;
                zooMessage.cloudServiceState.subCode = 0;
                zooMessage.cloudServiceState.subCodeText = "connection lost";
                notifyClient();

            }
        }

        /**
         * Needs a prior function 0 call, because SubSys comes from the stored price query. PayId
         * is whatever lastTradeId holds: a trade id, "000000" for a free PIN, or null.
         */
        private void getVWPin(NetPadCloudAuthService authService) {
            AdvanceQueueAlgServiceParameter.VWPinParameter vwPinParameter = JSON.parseObject(diagnoticParameter, AdvanceQueueAlgServiceParameter.VWPinParameter.class);
            vwPinParameter.PayId = lastTradeId;
            vwPinParameter.SubSys = queryPinPriceParameter.SubSys;
            vwPinParameter.CultureInfo = "en-US";
            vwPinParameter.SessionID = sessionId;

            OperatingResult<StringServiceResult> result = authService.getVWPin(vwPinParameter);
            DiagnosticMessage.ZooMessage zooMessage = getCurrentZooMessage();
            zooMessage.cloudServiceState.serviceName = "GetVWPin";

            if(result != null) {
                if(result.ErrorCode > 0) {
                    setDavmBody(404, "GetVWPin (" + result.ErrorCode + ")");
                    notifyDavm(255 << 8 | 252);

                    zooMessage.msgType = 3;
                    zooMessage.cloudServiceState.code = 20002;
                    zooMessage.cloudServiceState.subCode = result.ErrorCode;
                    zooMessage.cloudServiceState.subCodeText = result.Message;

                    notifyClient();
                } else {
                    // The returned string is kept as the request id that getVWPinOrder and
                    // getVWPinState send next. On success only the DAVM side is notified, with
                    // 0xFFFA (255 << 8 | 250).
                    lastRequestId = result.Result.String;
                    setDavmBody(0, JSON.toJSONString(result.Result));
                    notifyDavm(255 << 8 | 250);
                }
            } else {
                setDavmBody(404, "connection lost");
                notifyDavm(255 << 8 | 252);

                zooMessage.msgType = 3;
                zooMessage.cloudServiceState.code = 20001;
                zooMessage.cloudServiceState.subCode = 0;
                zooMessage.cloudServiceState.subCodeText = "connection lost";
                notifyClient();
            }
        }

        /**
         * Parses the same VWPinStateParameter type as getVWPinState and, like it, overrides
         * RequestID with the id stored by getVWPin, whatever the JSON held.
         */
        private void getVWPinOrder(NetPadCloudAuthService authService) {
            AdvanceQueueAlgServiceParameter.VWPinStateParameter vwPinOrderParameter = JSON.parseObject(diagnoticParameter, AdvanceQueueAlgServiceParameter.VWPinStateParameter.class);
            vwPinOrderParameter.RequestID = lastRequestId;
            vwPinOrderParameter.SubSys = queryPinPriceParameter.SubSys;
            vwPinOrderParameter.CultureInfo = "en-US";
            vwPinOrderParameter.SessionID = sessionId;

            // The raw OperatingResult is serialized as is, so the DAVM body carries whatever JSON
            // the service result produces.
            OperatingResult result = authService.getVWPinOrder(vwPinOrderParameter);
            DiagnosticMessage.ZooMessage zooMessage = getCurrentZooMessage();
            zooMessage.cloudServiceState.serviceName = "GetVWPinOrder";

            if(result != null) {
                if(result.ErrorCode > 0) {
                    setDavmBody(404, "GetVWPinOrder (" + result.ErrorCode + ")");
                    notifyDavm(255 << 8 | 252);

                    zooMessage.msgType = 3;
                    zooMessage.cloudServiceState.code = 20002;
                    zooMessage.cloudServiceState.subCode = result.ErrorCode;
                    zooMessage.cloudServiceState.subCodeText = result.Message;

                    notifyClient();
                } else {
                    setDavmBody(0, JSON.toJSONString(result.Result));
                    notifyDavm(255 << 8 | 250);
                }
            } else {
                setDavmBody(404, "connection lost");
                notifyDavm(255 << 8 | 252);

                zooMessage.msgType = 3;
                zooMessage.cloudServiceState.code = 20001;
                zooMessage.cloudServiceState.subCode = 0;
                zooMessage.cloudServiceState.subCodeText = "connection lost";
                notifyClient();
            }
        }

        /**
         * Same flow as getVWPinOrder with a different service call and service name; both need
         * lastRequestId and the stored price query from earlier calls.
         */
        private void getVWPinState(NetPadCloudAuthService authService) {
            AdvanceQueueAlgServiceParameter.VWPinStateParameter vwPinStateParameter = JSON.parseObject(diagnoticParameter, AdvanceQueueAlgServiceParameter.VWPinStateParameter.class);
            vwPinStateParameter.RequestID = lastRequestId;
            vwPinStateParameter.SubSys = queryPinPriceParameter.SubSys;
            vwPinStateParameter.CultureInfo = "en-US";
            vwPinStateParameter.SessionID = sessionId;

            OperatingResult result = authService.getVWPinState(vwPinStateParameter);
            DiagnosticMessage.ZooMessage zooMessage = getCurrentZooMessage();
            zooMessage.cloudServiceState.serviceName = "GetVWPinState";

            if(result != null) {
                if(result.ErrorCode > 0) {
                    setDavmBody(404, "GetVWPinState (" + result.ErrorCode + ")");
                    notifyDavm(255 << 8 | 252);

                    zooMessage.msgType = 3;
                    zooMessage.cloudServiceState.code = 20002;
                    zooMessage.cloudServiceState.subCode = result.ErrorCode;
                    zooMessage.cloudServiceState.subCodeText = result.Message;

                    notifyClient();
                } else {
                    setDavmBody(0, JSON.toJSONString(result.Result));
                    notifyDavm(255 << 8 | 250);
                }
            } else {
                setDavmBody(404, "connection lost");
                notifyDavm(255 << 8 | 252);

                zooMessage.msgType = 3;
                zooMessage.cloudServiceState.code = 20001;
                zooMessage.cloudServiceState.subCode = 0;
                zooMessage.cloudServiceState.subCodeText = "connection lost";
                notifyClient();
            }
        }

        /**
         * Pays from the account balance, using the login serial number as the pay account.
         */
        private void startTradeByBalance(NetPadCloudAuthService authService) {
            startTrade(authService, serialNo, "DRARONEX");
        }

        /**
         * Amount comes from the stored price result, so this needs a successful function 0 call
         * first. On success the trade id is stored and endTrade is called at once, so one call
         * both opens and closes the trade.
         */
        private void startTrade(NetPadCloudAuthService authService, String payAccount, String payType) {
            PayServiceParameter.BeginTradeParameter beginTradeParameter = new PayServiceParameter.BeginTradeParameter();
            beginTradeParameter.Amount = queryPinPriceResult.Result.Price;
            beginTradeParameter.CultureInfo = "en-US";
            beginTradeParameter.PayAccount = payAccount;
            beginTradeParameter.PayType = payType;
            beginTradeParameter.SessionID = sessionId;
            beginTradeParameter.SubSys = queryPinPriceParameter.SubSys;
            OperatingResult<StringServiceResult> result = authService.beginTrade(beginTradeParameter);
            // Only null results (no answer) are retried; a service error is reported at once.
            // Trace: the count is 2, the first test makes it 1 and calls again, the second makes
            // it 0 and calls again, the third fails, so there are at most three calls.
            int repeatCount = 2;
            while(result == null && repeatCount-- > 0) {
                result = authService.beginTrade(beginTradeParameter);
            }
            DiagnosticMessage.ZooMessage zooMessage = getCurrentZooMessage();

            if(result == null) {
                setDavmBody(404, "connection lost for BeginTrade");
                notifyDavm(255 << 8 | 252);

                zooMessage.msgType = 3;
                zooMessage.cloudServiceState.code = 20001;
                zooMessage.cloudServiceState.subCode = 0;
                zooMessage.cloudServiceState.subCodeText = "connection lost";
                notifyClient();
            } else if(result.ErrorCode > 0) {
                setDavmBody(404, "BeginTrade (" + result.ErrorCode + ")");
                notifyDavm(255 << 8 | 252);

                zooMessage.msgType = 3;
                zooMessage.cloudServiceState.code = 20002;
                zooMessage.cloudServiceState.subCode = result.ErrorCode;
                zooMessage.cloudServiceState.subCodeText = result.Message;
                notifyClient();
            } else {
                // The stored trade id is sent by endTrade and later passed as PayId by getVWPin.
                lastTradeId = result.Result.String;
                endTrade(authService);
            }
        }

        /**
         * Closes the trade opened by startTrade with Canceled set to false and the same three-call
         * retry on null results.
         */
        private void endTrade(NetPadCloudAuthService authService) {
            PayServiceParameter.EndTradeParameter endTradeParameter = new PayServiceParameter.EndTradeParameter();
            endTradeParameter.Canceled = false;
            endTradeParameter.Message = "";
            endTradeParameter.TradeId = lastTradeId;
            endTradeParameter.CultureInfo = "en-US";
            endTradeParameter.SessionID = sessionId;
            OperatingResult<BooleanServiceResult> result = authService.endTrade(endTradeParameter);
            int repeatCount = 2;
            while(result == null && repeatCount-- > 0) {
                result = authService.endTrade(endTradeParameter);
            }
            DiagnosticMessage.ZooMessage zooMessage = getCurrentZooMessage();

            if(result == null) {
                setDavmBody(404, "connection lost for EndTrade");
                notifyDavm(255 << 8 | 252);

                zooMessage.msgType = 3;
                zooMessage.cloudServiceState.code = 20001;
                zooMessage.cloudServiceState.subCode = 0;
                zooMessage.cloudServiceState.subCodeText = "connection lost";
                notifyClient();
            } else if(result.ErrorCode > 0 || !result.Result.IsOK) {
                setDavmBody(404, "EndTrade (" + result.ErrorCode+ ")");
                notifyDavm(255 << 8 | 252);

                zooMessage.msgType = 3;
                zooMessage.cloudServiceState.code = 20002;
                zooMessage.cloudServiceState.subCode = result.ErrorCode;
                zooMessage.cloudServiceState.subCodeText = result.Message;
                notifyClient();
            } else {
                // Success sends code 0 and the trade id in the text, with 0xFFFA.
                setDavmBody(0, "EndTrade (" + lastTradeId + ")");
                notifyDavm(255 << 8 | 250);
            }
        }

        /**
         * Polls the state of the QR code stored by processPrice. If no QR code was fetched,
         * lastQrcode is null and is sent as such.
         */
        private void checkTradeStateByQrcode(NetPadCloudAuthService authService) {
            StringServiceParameter parameter = new StringServiceParameter();
            parameter.CultureInfo = "en-US";
            parameter.SessionID = sessionId;
            parameter.String = lastQrcode;
            OperatingResult<PayServiceResult.GetTradeStateByQrcodeResult> result = authService.getTradeStateByQrcode(parameter);
            int repeatCount = 2;
            while(result == null && repeatCount-- > 0) {
                result = authService.getTradeStateByQrcode(parameter);
            }

            DiagnosticMessage.ZooMessage zooMessage = getCurrentZooMessage();
            zooMessage.cloudServiceState.serviceName = "GetTradeStateByQrcode";
            if(result == null) {
                setDavmBody(404, "connection lost for GetTradeStateByQrcode");
                notifyDavm(255 << 8 | 252);

                zooMessage.msgType = 3;
                zooMessage.cloudServiceState.code = 20001;
                zooMessage.cloudServiceState.subCode = 0;
                zooMessage.cloudServiceState.subCodeText = "connection lost";
                notifyClient();
            } else if(result.ErrorCode > 0) {
                // Error code 25 is reported to the front end as state PENDING with msgType 6, and
                // nothing is sent to the DAVM side, so a later poll can still finish the trade.
                if(result.ErrorCode == 25) {
                    zooMessage.tradeState = "PENDING";
                    zooMessage.msgType = 6;
                } else {
                    setDavmBody(404, "GetTradeStateByQrcode (" + result.ErrorCode + ")");
                    notifyDavm(255 << 8 | 252);

                    zooMessage.msgType = 3;
                    zooMessage.cloudServiceState.code = 20002;
                    zooMessage.cloudServiceState.subCode = result.ErrorCode;
                    zooMessage.cloudServiceState.subCodeText = result.Message;
                }
                notifyClient();
            } else {
                String status = result.Result.Status;
                // The returned trade id replaces lastTradeId, so a later getVWPin sends it as
                // PayId.
                lastTradeId = result.Result.TradeId;

                // Only TIMEOUT, CANCELED and COMPLETED produce a DAVM reply. Any other status
                // reaches only the front end, as tradeState with msgType 6.
                switch (status) {
                    case "TIMEOUT":
                    case "CANCELED":
                        setDavmBody(404, "Trade state: " + status);
                        notifyDavm(255 << 8 | 252);
                        break;
                    case "COMPLETED":
                        setDavmBody(0, "ok");
                        notifyDavm(255 << 8 | 250);
                        break;
                }

                zooMessage.tradeState = status;
                zooMessage.msgType = 6;

                notifyClient();
            }
        }

        /**
         * Chooses how to pay from the price result and sends no DAVM reply on the two paid paths
         * when they succeed. Those paths only show choices to the front end, and a later pay id
         * (101 to 105) carries on.
         */
        private void processPrice(NetPadCloudAuthService authService, OperatingResult<PayServiceResult.QueryPinPriceResult> vwPinPrice, PayServiceParameter.QueryPinPriceParameter queryParam) {
            DiagnosticMessage.ZooMessage zooMessage = getCurrentZooMessage();
            // A price of zero or less needs no payment: "000000" is stored as the trade id and
            // returned to the DAVM side as success.
            if(vwPinPrice.Result.Price <= 0) {
                lastTradeId = "000000";
                setDavmBody(0, "000000");
                notifyDavm(255 << 8 | 250);
                return;
            }
            // Example: balance 50 and price 30 give msgType 4, asking whether to pay from the
            // balance. Balance 20 and price 30 fetch a QR code instead.
            if(vwPinPrice.Result.Balance >= vwPinPrice.Result.Price) {
                zooMessage.msgType = 4;
                zooMessage.payInformation = new DiagnosticMessage.ZooMessage.PayInformation();
                zooMessage.payInformation.amount = vwPinPrice.Result.Balance;
                zooMessage.payInformation.goodName = queryParam.SubSys;
                zooMessage.payInformation.price = vwPinPrice.Result.Price;
                zooMessage.payInformation.title = "Question";
                notifyClient();
            } else {
                PayServiceParameter.GetPinQrcodeParameter getPinQrcodeParameter = new PayServiceParameter.GetPinQrcodeParameter();
                getPinQrcodeParameter.Amount = vwPinPrice.Result.Price;
                getPinQrcodeParameter.CultureInfo = "en-US";
                getPinQrcodeParameter.SessionID = sessionId;
                getPinQrcodeParameter.SubSys = queryParam.SubSys;

                OperatingResult<PayServiceResult.GetPinQrcodeResult> result = authService.getPinQrcode(getPinQrcodeParameter);
                // Failures on this path notify only the DAVM side; the front end gets no message
                // and cloudServiceState is not changed.
                if(result == null) {
                    setDavmBody(404, "connection lost for GetPinQrcode");
                    notifyDavm(255 << 8 | 252);
                } else if(result.ErrorCode > 0) {
                    setDavmBody(404, "GetPinQrcode (" + result.ErrorCode + ")");
                    notifyDavm(255 << 8 | 252);
                } else {
                    // Kept for checkTradeStateByQrcode, which polls this code under id 105.
                    lastQrcode = result.Result.Qrcode;

                    zooMessage.msgType = 5;
                    zooMessage.payMechanism = new DiagnosticMessage.ZooMessage.PayMechanism();
                    zooMessage.payMechanism.goodName = queryParam.SubSys;
                    zooMessage.payMechanism.price = vwPinPrice.Result.Price;
                    zooMessage.payMechanism.amount = vwPinPrice.Result.Balance;
                    // Two payment choices are offered: the QR code choice with its code and image,
                    // and a card choice with no QR data that maps to id 103.
                    zooMessage.payMechanism.mechanisms = new DiagnosticMessage.ZooMessage.PayMechanism.Mechanism[2];
                    zooMessage.payMechanism.mechanisms[0] = new DiagnosticMessage.ZooMessage.PayMechanism.Mechanism();
                    zooMessage.payMechanism.mechanisms[0].payType = "WEIXIN";
                    zooMessage.payMechanism.mechanisms[0].qrcode = result.Result.Qrcode;
                    zooMessage.payMechanism.mechanisms[0].qrcodeImage = result.Result.ImageCode;
                    zooMessage.payMechanism.mechanisms[1] = new DiagnosticMessage.ZooMessage.PayMechanism.Mechanism();
                    zooMessage.payMechanism.mechanisms[1].payType = "CARD";

                    notifyClient();
                }
                // Runs after the front end was notified, so the JSON already sent is unaffected.
                // It drops the result's references to the image data.
                if(result != null && result.Result != null) {
                    result.Result.ImageCode = null;
                    result.Result = null;
                }
            }
        }

        /**
         * Builds the DAVM body: a two-byte big-endian error code, then the UTF-8 text with a NUL,
         * then the same text and a NUL again. Null or empty text becomes "", and the code keeps
         * only its low 16 bits.
         */
        private void setDavmBody(int errorCode, String codeString) {
            codeString = TextUtils.isEmpty(codeString) ? "" : codeString;
            byte[] bytes = null;
            try {
                bytes = codeString.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
            }

            // Example: code 404 and "ok" (two bytes) give 2 + (2 + 1) * 2 = 8 bytes: 0x01, 0x94,
            // 'o', 'k', 0, 'o', 'k', 0. Empty text gives four bytes: the code and two NULs.
            byte[] bdBytes = new byte[2 /*errorCode*/ + (((bytes == null) ? 0 : bytes.length) + 1) * 2];
            bdBytes[0] = (byte)((errorCode & 0xFF00) >> 8);
            bdBytes[1] = (byte)(errorCode & 0xFF);

            if(bytes == null) {
                bdBytes[2] = 0;
                bdBytes[3] = 0;
            } else {
                System.arraycopy(bytes, 0, bdBytes, 2, bytes.length);
                bdBytes[2 + bytes.length] = 0;

                System.arraycopy(bytes, 0, bdBytes, 2 + bytes.length + 1, bytes.length);
                bdBytes[2 + bytes.length * 2 + 1] = 0;
            }
            // The shared message is cleared before type 17 and the body are set, so fields from an
            // earlier reply do not carry over. The selected index is left for notifyDavm.
            getCurrentSharedMessage().clear();
            getCurrentSharedMessage().getHeader().getFixedHeader().setType(17);
            getCurrentSharedMessage().setBody(bdBytes);
        }

        /**
         * Must follow setDavmBody, since only the selected index is set here and the body already
         * in the shared message is sent.
         */
        private void notifyDavm(int selectedIndex) {
            getCurrentSharedMessage().getHeader().getFixedHeader().setSelectedIndex(selectedIndex);
            getMessageNotifier().sendMessageToDAVM(getCurrentSharedMessage());
        }

        /**
         * Serializes the whole current ZooMessage, so every field set on it so far goes out with
         * message type 17.
         */
        private void notifyClient() {
            getMessageNotifier().sendMessageToFrontEnd(JSON.toJSONString(getCurrentZooMessage()), 17);
        }
    }
}
