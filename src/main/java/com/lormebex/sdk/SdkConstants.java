/*
 * Holds the string keys used in requests, results and intent extras. The fields are static but not
 * final, so any code can change them at runtime.
 */
package com.lormebex.sdk;

public class SdkConstants {

	public static class ParamNames {

		public static String orderId = "orderId";

		public static String resultCode = "code";

		public static String resultMessage = "msg";

		public static String appId = "appId";

		public static String appKey = "appKey";

		public static String userId = "userId";

		public static String serialNo = "serialNo";

		public static String pinNo = "pinNo";

		public static String channelId = "channelId";

		public static String subPayGateId = "subPayGateId";

		public static String oid = "oid";

		public static String serviceId = "serviceId";

		/**
		 * Key for the pay info bundle, used both as the extra set by GumpSDK.pay and as the
		 * argument key inside PaymentActivity.
		 */
		public static String payInfoKey = "payInfo";

		public static String payment = "payment";

		public static String amount = "amount";

		public static String product = "product";
		
		public static String roleId = "roleId";
		
		public static String serverId = "serverId";
		
		public static String extraInfo = "extraInfo";
		
		public static String url = "url";

	}

}
