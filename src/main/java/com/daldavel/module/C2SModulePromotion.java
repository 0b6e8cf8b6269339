package com.daldavel.module;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.daldavel.module.activeuser.ActiveUser;
import com.daldavel.module.mercury.Mercury;
import com.daldavel.module.offerwall.Offerwall;
import com.galvivo.Configuration;
import com.galvivo.HiveActivity;
import com.galvivo.Promotion;
import com.galvivo.ResultAPI;
import com.galvivo.promotion.PromotionImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 프로모션 모듈.
 * Mercury, Offerwall 기능을 제공한다.
 */
public class C2SModulePromotion extends C2SModule {
// Send functions
	public static C2SModuleError Acquisition(C2SModuleArgument arg) {
		// Passes a null callback, so any asynchronous result of this call goes to the default
		// handler that forwards it to C2SModule.delegate.
		return Acquisition(arg, null);
	}

	/**
	 * Dispatches on "type": linkShare and qrcodeShare open a share sheet, qrcodeSave is refused,
	 * senderInfo fetches the inviter, and any other value (including none) fetches invitation
	 * data. The returned error object is the immediate outcome; a default-constructed one means
	 * the request was accepted, and asynchronous results arrive later through the callback.
	 */
	public static C2SModuleError Acquisition(C2SModuleArgument arg, C2SModuleCompletionHandler callback) {
		// A null argument becomes an empty one, so a call without arguments carries no type and
		// falls through to the invitation-data branch.
		if(arg==null) arg = new C2SModuleArgument();
		String type = arg.getString("type");

		if("linkShare".equals(type)) {
			String url = (String) arg.getObject("url");
			if(TextUtils.isEmpty(url)) return new C2SModuleError("invite link url is missing", C2SModuleError.Code.InvalidArg);
			Uri uri = Uri.parse(url);
			if(uri != null) {
				// Tags the shared link with the query parameter st=11; for example a link ending
				// in "?id=5" is shared ending in "?id=5&st=11".
				url = uri.buildUpon().appendQueryParameter("st", "11").toString();
			}
			String title = arg.getString("title");
			String message = arg.getString("message");


			// The shared text is the message, a newline, then the URL, or the URL alone when no
			// message is given.
			StringBuffer sb = new StringBuffer();
			if(!TextUtils.isEmpty(message)) {
				sb.append(message);
				sb.append("\n");
			}
			sb.append(url);
			
			Intent i = new Intent();
			i.setAction(Intent.ACTION_SEND);
			if(!TextUtils.isEmpty(title)) {
				i.putExtra(Intent.EXTRA_SUBJECT, title);
			}
			i.putExtra(Intent.EXTRA_TEXT, sb.toString());
			i.setType("text/plain");

			// Any exception from opening the chooser is ignored, so this branch returns success
			// whether or not a share sheet appeared, and it never invokes the callback.
			try{
		    	HiveActivity.INSTANCE.getRecentActivity().startActivity(Intent.createChooser(i, "Share"));
			} catch(Exception e) { 
			};
			return new C2SModuleError();
		} else if ("qrcodeShare".equals(type)) {	
			String str = arg.getString("data");
			// "data" carries the image bytes as hex text, two digits per byte, the same form
			// byteArrayToHex produces for the invitation QR code in the invitation-data result.
			byte[] data = hexToByteArray(str);
			if(TextUtils.isEmpty(str))return new C2SModuleError("qrcode data is missing", C2SModuleError.Code.InvalidArg);

			try {
				Context ctx = HiveActivity.INSTANCE.getRecentActivity().getApplicationContext();
				// The image always goes to the same file name in the app cache, and an existing
				// copy is deleted first, so each share replaces the previous image.
				File dir = ctx.getCacheDir(); // temporary data folder 
				File imgPath = new File(dir, "hive_qrshare_temp.png");
				if(imgPath.exists()){
					imgPath.delete();
				}
				FileOutputStream out = null;
				out = new FileOutputStream(imgPath);
				try {
					// PNG is lossless, so the quality value 100 has no effect on the output.
					Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				} finally {
					// Closing in finally releases the file even when decoding or compressing
					// throws; the outer catch then turns that failure into FailOperation.
					out.close();
				}
				
				// If the version of Android is N(24) or later, FileProvider should be used.
	            Uri fileUri;
	            // The content URI's authority is the app id plus ".provider";
	            // FileProvider.getUriForFile fails unless a provider with exactly that authority
	            // is declared in the app manifest.
	            if(Build.VERSION.SDK_INT < 24){
	            	fileUri = Uri.fromFile(imgPath);
	            }else{
		        	String providerName = Configuration.INSTANCE.getAppId() + ".provider";
		        	fileUri = FileProvider.getUriForFile(HiveActivity.INSTANCE.getRecentActivity().getApplicationContext(),
		        			providerName,
		        			imgPath);
	            }

				Intent share = new Intent(android.content.Intent.ACTION_SEND);
				share.setType("image/*");

				String s_title = arg.getString("title");
				String s_message = arg.getString("message");

				if(!TextUtils.isEmpty(s_title)) {
					share.putExtra(Intent.EXTRA_SUBJECT, s_title);
				}
				if(!TextUtils.isEmpty(s_message)) {
					share.putExtra(Intent.EXTRA_TEXT, s_message);
				}

				// Title and message are optional extras, while the image URI is always attached as
				// EXTRA_STREAM.
				share.putExtra(Intent.EXTRA_STREAM, fileUri);

				HiveActivity.INSTANCE.getRecentActivity().startActivity(Intent.createChooser(share, "Share"));
			} catch (Exception e) {
				e.printStackTrace();
				// Every failure in this branch (writing the file, decoding, resolving the
				// provider, starting the chooser) is reported synchronously as FailOperation; the
				// callback is not used.
				return new C2SModuleError("qrcode share fail.", C2SModuleError.Code.FailOperation);
			}
			
			return new C2SModuleError();
		} else if("qrcodeSave".equals(type)) {
			// qrcodeSave is always refused synchronously with NotSupported.
			return new C2SModuleError("Not Supported API.", C2SModuleError.Code.NotSupported);
		}
		else if("senderInfo".equals(type)) {
			// Without a caller callback, the result is forwarded to C2SModule.delegate under
			// PromotionAcquisition; the other request methods build the same default for their own
			// API key.
			if(callback == null) callback = new C2SModuleCompletionHandler() {
				public void onComplete(C2SModuleArgument arg, C2SModuleError error) {
					C2SModule.delegate.C2SModuleResult(C2SModuleApi.PromotionAcquisition, arg, error);
				}
			};

			// The login check comes before the Push, so a rejected call leaves no handler waiting
			// in completionHandlerList.
			if(social.vid == null) return new C2SModuleError("virtual id is missing", C2SModuleError.Code.NeedLogin);		
			// The handler must be pushed before the request starts so that the listener's Pop
			// finds it under PromotionAcquisition.
			completionHandlerList.Push(C2SModuleApi.PromotionAcquisition, callback);
			
			PromotionImpl.INSTANCE.getAppInvitationSenderInfo(new Promotion.AppInvitationSenderInfoListener() {
				@Override
				public void onAppInvitationSenderInfo(@NonNull ResultAPI result, @Nullable Promotion.AppInvitationSenderInfo senderinfo){
					C2SModuleArgument delegateArg = new C2SModuleArgument();
					// Success with sender info pops with senderVid. Otherwise senderVid is "" and
					// the error text joins message and code, e.g. "timeout(504)", with code
					// ServerResponseFail.
					if(result.getCode() == ResultAPI.Code.Success && senderinfo != null) {
						delegateArg.put("senderVid", senderinfo.getSenderVid());
						completionHandlerList.Pop(C2SModuleApi.PromotionAcquisition, delegateArg, null);
					}else{
						delegateArg.put("senderVid", "");
						completionHandlerList.Pop(C2SModuleApi.PromotionAcquisition, delegateArg, new C2SModuleError(result.getErrorMessage()+"("+result.getErrorCode()+")", C2SModuleError.Code.ServerResponseFail));
					}
				}
			});
		}
		else {
			if(callback == null) callback = new C2SModuleCompletionHandler() {
				public void onComplete(C2SModuleArgument arg, C2SModuleError error) {
					C2SModule.delegate.C2SModuleResult(C2SModuleApi.PromotionAcquisition, arg, error);
				}
			};

			if(social.vid == null) return new C2SModuleError("virtual id is missing", C2SModuleError.Code.NeedLogin);

			// With useHivePromotion the stored additional info is read back from PromotionImpl;
			// otherwise the caller's "additionalInfo" (empty when missing) is used and also stored
			// in PromotionImpl so later requests see the same value.
			String tmpAdditionInfo = "";
			if(social.useHivePromotion){
				tmpAdditionInfo = PromotionImpl.getAdditionalInfo();
			}else{
				String argAdditionalInfo = arg.getString("additionalInfo");
				if(TextUtils.isEmpty(argAdditionalInfo)) argAdditionalInfo = "";
				tmpAdditionInfo = argAdditionalInfo;
				PromotionImpl.INSTANCE.setAdditionalInfo(argAdditionalInfo);
			}

			final String additionalInfo = tmpAdditionInfo;


			try {
				JSONObject jsonobject = new JSONObject(additionalInfo);
				jsonobject.toString();
			} catch (JSONException e) {

			}

			// Pushed before getAppInvitationData so the listener's Pop has a handler to deliver
			// to.
			completionHandlerList.Push(C2SModuleApi.PromotionAcquisition, callback);
			PromotionImpl.INSTANCE.getAppInvitationData(new Promotion.AppInvitationDataListener() {
				@Override
				public void onAppInvitationData(ResultAPI result, Promotion.AppInvitationData appinvitation){
					// Only a successful result with non-null data builds a payload; any failure
					// pops with a null argument and FailOperation, unlike senderInfo, which
					// reports ServerResponseFail with an empty senderVid.
					if(result.getCode() == ResultAPI.Code.Success && appinvitation != null) {
						C2SModuleArgument delegateArg = new C2SModuleArgument();

						delegateArg.put("inviteCommonLink", appinvitation.getInviteCommonLink());
						delegateArg.put("inviteHivemsgLink", appinvitation.getInviteHivemsgLink());

						// The QR image bytes are sent as lowercase hex; a null or empty QR array
						// yields null here.
						delegateArg.put("qrcode", byteArrayToHex(appinvitation.getQrcode()));

						// Each campaign becomes an argument with title, desc, imgURL, order, item,
						// count and limit, in the order getEachCampaignList returns them.
						LinkedList<Object> eachCampaignsList = new LinkedList<Object>();
						for(Promotion.AppInvitationCampaign each : appinvitation.getEachCampaignList()){
							C2SModuleArgument eachElements = new C2SModuleArgument();
							eachElements.put("title", each.getTitle());
							eachElements.put("desc", each.getDescription());
							eachElements.put("imgURL", each.getImageUrl());
							eachElements.put("order", each.getOrder());

							C2SModuleArgument itemElements = new C2SModuleArgument();
							JSONObject itemObj = each.getItem();
							// The campaign's item JSON is copied key by key into a nested
							// argument. A JSONException stops the copy but keeps the keys already
							// copied, and a missing item is sent as "".
							if(itemObj != null) {
								Iterator iter = itemObj.keys();
								try {
									while (iter.hasNext()) {
										String key = (String) iter.next();
										itemElements.put(key, itemObj.get(key));
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}	
								eachElements.put("item", itemElements);
							} else {
								eachElements.put("item", "");
							}
							eachElements.put("count", each.getCount());
							eachElements.put("limit", each.getLimit());
							eachCampaignsList.add(eachElements);
						}
						delegateArg.put("eachCampaigns", eachCampaignsList);

						// Stage campaigns get the same per-entry shape as the campaigns above,
						// collected into a separate "stageCampaigns" list.
						LinkedList<Object> stageCampaignsList = new LinkedList<Object>();
						for(Promotion.AppInvitationCampaignStage each : appinvitation.getStageCampaignList()){
							C2SModuleArgument stageElements = new C2SModuleArgument();
							stageElements.put("title", each.getTitle());
							stageElements.put("desc", each.getDescription());
							stageElements.put("imgURL", each.getImageUrl());
							stageElements.put("order", each.getOrder());

							C2SModuleArgument itemElements = new C2SModuleArgument();
							JSONObject itemObj = each.getItem();
							if(itemObj != null) {
								Iterator iter = itemObj.keys();
								try {
									while (iter.hasNext()) {
										String key = (String) iter.next();
										itemElements.put(key, itemObj.get(key));
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}	
								stageElements.put("item", itemElements);
							} else {
								stageElements.put("item", "");
							}
							stageElements.put("count", each.getCount());
							stageElements.put("limit", each.getLimit());
							stageCampaignsList.add(stageElements);
						}
						delegateArg.put("stageCampaigns", stageCampaignsList);

						// A single Pop delivers the whole payload once both campaign lists are
						// built.
						completionHandlerList.Pop(C2SModuleApi.PromotionAcquisition, delegateArg, null);
					}
					else	completionHandlerList.Pop(C2SModuleApi.PromotionAcquisition, null, new C2SModuleError(result.getErrorMessage()+"("+result.getErrorCode()+")", C2SModuleError.Code.FailOperation));
				}
			});	
		}		

		// The senderInfo and invitation-data branches reach this line as soon as their requests
		// are sent, so success here means only that the request started.
		return new C2SModuleError();
	}

	/**
	 * A null or empty string leaves the argument null, which the argument overload replaces with
	 * an empty one; malformed JSON returns InvalidJsonFormat with gson's message and starts
	 * nothing.
	 */
	public static C2SModuleError Acquisition(String argString) {
		C2SModuleArgument arg = null;
		if(argString!=null && !argString.isEmpty()) 
			try {
				arg = gson.fromJson(argString, C2SModuleArgument.class);
			} catch(Exception e) {
				return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
			}
		return Acquisition(arg);
	}

	/**
	 * Same parsing as the one-argument string overload, but the caller's callback is passed
	 * through.
	 */
	public static C2SModuleError Acquisition(String argString, C2SModuleCompletionHandler callback) {
		C2SModuleArgument arg = null;
		if(argString!=null && !argString.isEmpty()) try {
			arg = gson.fromJson(argString, C2SModuleArgument.class);
		} catch(Exception e) {
			return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
		}
		return Acquisition(arg, callback);
	}
	
	/**
	 * Passes a null callback, so the banner result goes to the default delegate handler.
	 */
	public static C2SModuleError GetBannerInfo(C2SModuleArgument arg) {
		return GetBannerInfo(arg, null);
	}

	/**
	 * Both campaignType and bannerType are required. campaignType is checked first, so a call
	 * missing both reports only "CampaignType is missing", and neither failure pushes a handler.
	 */
	public static C2SModuleError GetBannerInfo(C2SModuleArgument arg, C2SModuleCompletionHandler callback) {
		if(arg == null) arg = new C2SModuleArgument();
		if(callback == null) callback = new C2SModuleCompletionHandler() {
			public void onComplete(C2SModuleArgument arg, C2SModuleError error) {
				C2SModule.delegate.C2SModuleResult(C2SModuleApi.PromotionGetBannerInfo, arg, error);
			}
		};

		String campaignType = arg.getString("campaignType");
		String bannerType = arg.getString("bannerType");
		if(TextUtils.isEmpty(campaignType)) return new C2SModuleError("CampaignType is missing", C2SModuleError.Code.InvalidArg);
		else if(TextUtils.isEmpty(bannerType)) return new C2SModuleError("bannerType is missing", C2SModuleError.Code.InvalidArg);

		// The reply echoes campaignType and bannerType in every outcome so the receiver can match
		// it to its request.
		completionHandlerList.Push(C2SModuleApi.PromotionGetBannerInfo, callback);
		promotion.libMercury.getBannerInfo(campaignType, bannerType, new Mercury.MercuryCBWithData() {
			@Override
			public void mercuryCallBackWithData(int result, String args) {
				// Result 0 means success, and the "bannerinfo" string field of the returned JSON
				// becomes "data". A parse failure or missing field, like any non-zero result, pops
				// the same "Mercury data error." FailOperation with only the two types.
				if (result == 0) {
					C2SModuleArgument delegateArg = new C2SModuleArgument();
					delegateArg.put("campaignType", campaignType);
					delegateArg.put("bannerType", bannerType);
					try {
						JSONObject jsonObj = new JSONObject(args);
						String bannerinfo = jsonObj.getString("bannerinfo");
						delegateArg.put("data", bannerinfo);
						completionHandlerList.Pop(C2SModuleApi.PromotionGetBannerInfo, delegateArg, null);
					} catch (JSONException e) {
						e.printStackTrace();
						completionHandlerList.Pop(C2SModuleApi.PromotionGetBannerInfo, delegateArg, new C2SModuleError("Mercury data error.", C2SModuleError.Code.FailOperation));
					}
				} else {
					C2SModuleArgument delegateArg = new C2SModuleArgument();
					delegateArg.put("campaignType", campaignType);
					delegateArg.put("bannerType", bannerType);
					completionHandlerList.Pop(C2SModuleApi.PromotionGetBannerInfo, delegateArg, new C2SModuleError("Mercury data error.", C2SModuleError.Code.FailOperation));
				}
			}   
		});

		return new C2SModuleError();
	}
	
	/**
	 * String form of GetBannerInfo; parsing rules match the other string overloads.
	 */
	public static C2SModuleError GetBannerInfo(String argString) {
		C2SModuleArgument arg = null;
		if(argString!=null && !argString.isEmpty()) try {
			arg = gson.fromJson(argString, C2SModuleArgument.class);
		} catch(Exception e) {
			return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
		}
		return GetBannerInfo(arg);
	}
	
	/**
	 * String form with a caller callback; malformed JSON returns InvalidJsonFormat before any
	 * handler is pushed.
	 */
	public static C2SModuleError GetBannerInfo(String argString, C2SModuleCompletionHandler callback) {
		C2SModuleArgument arg = null;
		if(argString!=null && !argString.isEmpty()) try {
			arg = gson.fromJson(argString, C2SModuleArgument.class);
		} catch(Exception e) {
			return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
		}
		return GetBannerInfo(arg, callback);
	}

	/**
	 * Returns the offerwall library's state, or -15 when the module or its offerwall was never
	 * created; getStringOfferwallResult names -15 OFFERWALL_DEACTIVATION.
	 */
	public static int GetOfferwallState() {
		if(promotion != null && promotion.libOfferwall != null){
			return promotion.libOfferwall.getOfferwallState();
		}else{
			// deactivated
			return -15;
		}
	}
	
	public static C2SModuleError Info(C2SModuleArgument arg) {
		return Info(arg, null);
	}

	/**
	 * Requires a logged-in user (non-null vid). Only "badge" and "view" start a request; any other
	 * type, including none, returns success without pushing a handler or calling the library.
	 */
	public static C2SModuleError Info(C2SModuleArgument arg, C2SModuleCompletionHandler callback) {
		if(arg==null) arg = new C2SModuleArgument();
		if(callback == null) callback = new C2SModuleCompletionHandler() {
			public void onComplete(C2SModuleArgument arg, C2SModuleError error) {
				C2SModule.delegate.C2SModuleResult(C2SModuleApi.PromotionInfo, arg, error);
			}
		};

		if(social.vid == null) return new C2SModuleError("virtual id is missing", C2SModuleError.Code.NeedLogin);		
		
		String type = arg.getString("type");
		
		if("badge".equals(type)) {			
			// callType is set before the request so that manageMercuryCallBack routes the
			// library's reply into its badge branch.
			callType = CALL_TYPE_BADGE_INFO;

			// A non-zero numeric viewId selects a custom webview, and badgeType remembers that id
			// so the reply can report it as viewId.
			int viewId = arg.getInteger("viewId");
			if(viewId != 0){
				showType = CALL_TYPE_SHOW_CUSTOM_WEBVIEW;
				badgeType = viewId;
			}
			else{
				// Mercury badge view ids
				String strViewId = arg.getString("viewId");
				// Named badge views map to library ids: fullBanner to -20, main, notice and event
				// together to -21 (reported as main), and noticeOnly to -22.
				if(CALL_TYPE_SHOW_FULLBANNER.equals(strViewId)){
					viewId = -20;
					showType = CALL_TYPE_SHOW_FULLBANNER;
				}
				else if(CALL_TYPE_SHOW_MAIN.equals(strViewId) || CALL_TYPE_SHOW_NOTICE.equals(strViewId) || CALL_TYPE_SHOW_EVENT.equals(strViewId)){
					viewId = -21;
					showType = CALL_TYPE_SHOW_MAIN;
				}
				else if(CALL_TYPE_SHOW_NOTICE_ONLY.equals(strViewId)){
					viewId = -22;
					showType = CALL_TYPE_SHOW_NOTICE_ONLY;
				}
				else{
					// An unknown name resets badgeType and callType so no later Mercury event is
					// treated as a badge reply, and returns InvalidArg without pushing a handler.
					badgeType = 0;
					callType = null;
					return new C2SModuleError("type is missing", C2SModuleError.Code.InvalidArg);
				}
				// badgeType keeps the resolved numeric id, but badge replies for named views
				// report showType instead of this number.
				badgeType = viewId;
			}

			// The badge reply does not come from this call; it arrives through the FnMercuryCB
			// registered in initialize.
			completionHandlerList.Push(C2SModuleApi.PromotionInfo, callback);
			promotion.libMercury.mercuryGetBadge(viewId);
		}
		else if("view".equals(type)) {
			// View info is requested for the logged-in user's uid.
			callType = CALL_TYPE_VIEW_INFO;
			String social_id = social.uid;
			int viewId = arg.getInteger("viewId");
			// A custom numeric id is sent as is; the reply arrives in a fresh FnMercuryCBWithData,
			// which checks callType before answering.
			if(viewId != 0){
				showType = CALL_TYPE_SHOW_CUSTOM_WEBVIEW;
				badgeType = viewId;
				completionHandlerList.Push(C2SModuleApi.PromotionInfo, callback);
				promotion.libMercury.mercuryGetCustomViewInfo(social_id, viewId, new FnMercuryCBWithData());
			}
			else{
				// Mercury view ids
				String strViewId = arg.getString("viewId");
				// Named views map to fullBanner -11, notice -12, event -13 and noticeOnly -16, the
				// same ids Show uses when these views are shown without "forced".
				if(CALL_TYPE_SHOW_FULLBANNER.equals(strViewId)){
					viewId = -11;
					showType = CALL_TYPE_SHOW_FULLBANNER;
					completionHandlerList.Push(C2SModuleApi.PromotionInfo, callback);
					promotion.libMercury.mercuryGetCustomViewInfo(social_id, viewId, new FnMercuryCBWithData());
				}
				else if(CALL_TYPE_SHOW_NOTICE.equals(strViewId)){
					viewId = -12;
					showType = CALL_TYPE_SHOW_NOTICE;
					completionHandlerList.Push(C2SModuleApi.PromotionInfo, callback);
					promotion.libMercury.mercuryGetCustomViewInfo(social_id, viewId, new FnMercuryCBWithData());
				}
				else if(CALL_TYPE_SHOW_EVENT.equals(strViewId)){
					viewId = -13;
					showType = CALL_TYPE_SHOW_EVENT;
					completionHandlerList.Push(C2SModuleApi.PromotionInfo, callback);
					promotion.libMercury.mercuryGetCustomViewInfo(social_id, viewId, new FnMercuryCBWithData());
				}
				else if(CALL_TYPE_SHOW_NOTICE_ONLY.equals(strViewId)){
					viewId = -16;
					showType = CALL_TYPE_SHOW_NOTICE_ONLY;
					completionHandlerList.Push(C2SModuleApi.PromotionInfo, callback);
					promotion.libMercury.mercuryGetCustomViewInfo(social_id, viewId, new FnMercuryCBWithData());
				}
				else{
					// An unknown name clears callType and returns InvalidArg; showType and
					// badgeType keep their previous values.
					callType = null;
					return new C2SModuleError("type is missing", C2SModuleError.Code.InvalidArg);
				}
			}
		}

		// Success here only means a request was sent, or that the type was neither "badge" nor
		// "view".
		return new C2SModuleError();
	}
	
	/**
	 * String form of Info; parsing rules match the other string overloads.
	 */
	public static C2SModuleError Info(String argString) {
		C2SModuleArgument arg = null;
		if(argString!=null && !argString.isEmpty()) try {
			arg = gson.fromJson(argString, C2SModuleArgument.class);
		} catch(Exception e) {
			return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
		}
		return Info(arg);
	}
	
	/**
	 * String form of Info with a caller callback; malformed JSON returns InvalidJsonFormat before
	 * any login check.
	 */
	public static C2SModuleError Info(String argString, C2SModuleCompletionHandler callback) {
		C2SModuleArgument arg = null;
		if(argString!=null && !argString.isEmpty()) try {
			arg = gson.fromJson(argString, C2SModuleArgument.class);
		} catch(Exception e) {
			return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
		}
		return Info(arg, callback);
	}
	
	public static C2SModuleError Show(C2SModuleArgument arg) {
		return Show(arg, null);
	}

	/**
	 * Requires a logged-in user. "type" picks the view, "forced" picks the forced library id where
	 * one exists, "additionalInfo" becomes the query data, and "onGameWindow" picks the
	 * game-window variant of the show call.
	 */
	public static C2SModuleError Show(C2SModuleArgument arg, C2SModuleCompletionHandler callback) {
		if(arg==null) arg = new C2SModuleArgument();
		if(callback == null) callback = new C2SModuleCompletionHandler() {
			public void onComplete(C2SModuleArgument arg, C2SModuleError error) {
				C2SModule.delegate.C2SModuleResult(C2SModuleApi.PromotionShow, arg, error);
			}
		};

		if(social.vid == null) return new C2SModuleError("virtual id is missing", C2SModuleError.Code.NeedLogin);		

		String type = arg.getString("type");
		boolean showForced = arg.getBoolean("forced");
		String queryData = arg.getString("additionalInfo");
		arg.getString("fullBanner");
		boolean onGameWindow = arg.getBoolean("onGameWindow");

		// drop line breaks that lie outside of quoted text
		if(queryData != null && queryData.contains("\n")) {
			// quoteTouch counts every double quote seen so far, and a newline is kept only while
			// that count is odd. For {"a":"x<newline>y"}, three quotes precede the newline, so it
			// stays; for {<newline>"a":1} none do, so the result is {"a":1}. Quotes preceded by a
			// backslash also count.
			StringBuffer strBuff = new StringBuffer(queryData);
			StringBuffer result = new StringBuffer();

			int strLen = strBuff.length();
			int quoteTouch = 0;

			for(int i=0; i<strLen; ++i) {
				if(strBuff.toString().substring(i, i+1).equals("\"")){
					++quoteTouch;
				}

				boolean isNewLine = false;
				if(strBuff.toString().substring(i, i+1).equals("\n")){
					isNewLine = true;
				}

				if(quoteTouch%2 != 0 || !isNewLine) {
					result.append(strBuff.charAt(i));
				}
			}

			queryData = result.toString();
		}

		// callType is set to show for every type, even the review popups; only the unknown-type
		// path clears it again.
		callType = CALL_TYPE_SHOW;
		if(CALL_TYPE_SHOW_NOTICE.equals(type)){
			completionHandlerList.Push(C2SModuleApi.PromotionShow, callback);
			showType = CALL_TYPE_SHOW_NOTICE;
			// notice uses id -14 when forced and -12 otherwise.
			if(showForced) mercuryShowEx(social.uid, -14, queryData, onGameWindow);
			else mercuryShowEx(social.uid, -12, queryData, onGameWindow);
		}
		else if(CALL_TYPE_SHOW_EVENT.equals(type)){
			completionHandlerList.Push(C2SModuleApi.PromotionShow, callback);
			showType = CALL_TYPE_SHOW_EVENT;
			// event uses id -15 when forced and -13 otherwise.
			if(showForced) mercuryShowEx(social.uid, -15, queryData, onGameWindow);
			else mercuryShowEx(social.uid, -13, queryData, onGameWindow);
		}
		else if(CALL_TYPE_SHOW_FULLBANNER.equals(type)){
			completionHandlerList.Push(C2SModuleApi.PromotionShow, callback);
			showType = CALL_TYPE_SHOW_FULLBANNER;
			// fullBanner uses id -11 only when the image loader was set up (initialize with
			// useImageBanner); otherwise it falls back to -9, the id fullBannerLegacy always uses.
			if(Mercury.getImageLoaderInitState()) mercuryShowEx(social.uid, -11, queryData, onGameWindow);
			else mercuryShowEx(social.uid, -9, queryData, onGameWindow);
		}
		else if(CALL_TYPE_SHOW_FULLBANNER_LEGACY.equals(type)){
			completionHandlerList.Push(C2SModuleApi.PromotionShow, callback);
			showType = CALL_TYPE_SHOW_FULLBANNER;
			mercuryShowEx(social.uid, -9, queryData, onGameWindow);
		}
		else if(CALL_TYPE_SHOW_NOTICE_ONLY.equals(type)){
			completionHandlerList.Push(C2SModuleApi.PromotionShow, callback);
			showType = CALL_TYPE_SHOW_NOTICE_ONLY;
			// noticeOnly uses id -17 when forced and -16 otherwise.
			if(showForced) mercuryShowEx(social.uid, -17, queryData, onGameWindow);
			else mercuryShowEx(social.uid, -16, queryData, onGameWindow);
		}
		else if(CALL_TYPE_SHOW_CUSTOM_WEBVIEW.equals(type)){
			// A custom webview passes the caller's numeric viewId straight to the library as the
			// show id, with the cleaned additionalInfo as query data.
			int viewId = arg.getInteger("viewId");

			try{
				arg.getString("queryData");
			}
			catch(Exception e){
				e.printStackTrace();
			}

			completionHandlerList.Push(C2SModuleApi.PromotionShow, callback);
			showType = CALL_TYPE_SHOW_CUSTOM_WEBVIEW;
			mercuryShowEx(social.uid, viewId, queryData, onGameWindow);
		}
		else if(CALL_TYPE_SHOW_REVIEW.equals(type)){			
			// The review popups push no completion handler, so this call's only result is its
			// immediate return. manageMercuryCallBack also skips its network-error Pop while
			// showType is review.
			final String uid = social.uid;
			final String vid = social.vid;
			final String did = ActiveUser.getDID();
			showType = CALL_TYPE_SHOW_REVIEW;
			// Values are captured into finals before the popup is posted to the UI thread, which
			// the popup call requires to be final here.
			HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
				@Override 
				public void run() {
					promotion.libMercury.showReviewPopup(uid, vid, did);
				}
			});
		}
		else if(CALL_TYPE_SHOW_REVIEWEX.equals(type)){			
			final String uid = social.uid;
			final String vid = social.vid;
			final String did = ActiveUser.getDID();
			showType = CALL_TYPE_SHOW_REVIEWEX;
			HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
				@Override 
				public void run() {
					promotion.libMercury.showNativeReviewPopup(uid, vid, did);
				}
			});
		}
		else if(CALL_TYPE_SHOW_MORE_GAMES.equals(type)){			
			// More-games pushes a handler so its close event from manageMercuryCallBack can be
			// delivered, then shows the popup on the UI thread.
			completionHandlerList.Push(C2SModuleApi.PromotionShow, callback);

			final String uid = social.uid;
			final String vid = social.vid;
			final String did = ActiveUser.getDID();
			showType = CALL_TYPE_SHOW_MORE_GAMES;
			HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
				@Override 
				public void run() {
					promotion.libMercury.showMoregamesPopup(uid, vid, did);
				}
			});
		}
		else if(CALL_TYPE_SHOW_OFFERWALL.equals(type)){
			// The offerwall branch leaves showType unchanged; its replies come from
			// manageOfferwallCallBack, which names the type "offerwall" itself.
			completionHandlerList.Push(C2SModuleApi.PromotionShow, callback);
			try{
				arg.getString("queryData");
			}
			catch(Exception e){
				e.printStackTrace();
			}

			promotion.libOfferwall.showEx(queryData);
		}
		else{
			// An unknown type clears callType so later Mercury events are not delivered as Show
			// results, and returns InvalidArg without pushing a handler.
			callType = null;
			return new C2SModuleError("type is missing", C2SModuleError.Code.InvalidArg);
		}
		
		return new C2SModuleError();
	}
	
	/**
	 * String form of Show; parsing rules match the other string overloads.
	 */
	public static C2SModuleError Show(String argString) {
		C2SModuleArgument arg = null;
		if(argString!=null && !argString.isEmpty()) try {
			arg = gson.fromJson(argString, C2SModuleArgument.class);
		} catch(Exception e) {
			return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
		}
		return Show(arg);
	}
	
	/**
	 * String form of Show with a caller callback; malformed JSON returns InvalidJsonFormat before
	 * the login check.
	 */
	public static C2SModuleError Show(String argString, C2SModuleCompletionHandler callback) {
		C2SModuleArgument arg = null;
		if(argString!=null && !argString.isEmpty()) try {
			arg = gson.fromJson(argString, C2SModuleArgument.class);
		} catch(Exception e) {
			return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
		}
		return Show(arg, callback);
	}
	
// misc functions
	static String byteArrayToHex(byte[] a) {
	    // Returns null rather than an empty string for a null or empty array.
	    if(a==null|| a.length == 0) return null;
	    
	    StringBuffer sb = new StringBuffer(a.length * 2);
	    for(int i = 0; i < a.length; i++) {
	        // Prefixing "0" and keeping the last two characters pads each byte to two digits: 5
	        // gives "05" → "05", and 0xAB gives "0ab" → "ab".
	        String s = "0" + Integer.toHexString(a[i] & 0xff);
	        sb.append(s.substring(s.length() - 2));
	    }
	    
	    return sb.toString();
	}
	
	/**
	 * Returns null for null or empty input, and also when any exception occurs during conversion.
	 */
	static byte[] hexToByteArray(String b) {
		if(b==null || b.length() == 0) {
			return null;
		}
		if(b.length() % 2 != 0) {
			// Odd-length input is padded on the left, so "abc" becomes "0abc" and yields the bytes
			// 0x0a and 0xbc.
			b = "0" + b;
		}

		byte[] bts = null;
		try {
			bts = new byte[b.length() / 2];
			for(int i=0, j=0; j<b.length(); ++i, j=j+2) {
				// Each pair is high digit times 16 plus low digit in byte arithmetic. For "bc":
				// (byte)(11*16) = -80, plus 12 gives -68, the byte 0xBC.
				bts[i]  = (byte)(Character.digit(b.charAt(j  ), 16) * 16);
				bts[i] += (byte) Character.digit(b.charAt(j+1), 16)     ;
			}
		}
		catch(Exception e) {
			return null;
		}

		return bts;
	}
	
// for initialization
	final String SOCIAL_LOGIN = "social_login";
	final String SOCIAL_CAFE = "social_cafe";
	final String SOCIAL_INQUERY = "social_inquery";
	final String MERCURY_SHOW = "mercury_show";
	final String OFFERWALL_SHOW = "offerwall_show";
	final String SOCIAL_MESSAGE = "social_message";
	final String SOCIAL_INVITATION = "social_invitation";
	final String SOCIAL_SELECT = "social_select";
	final String GAME_ = "game_";
	final String GAME_IAPSTORE = "game_iapstore";
	final String GAME_POSTBOX = "game_postbox";

	/**
	 * Public so the static request methods can reach the library objects through the module
	 * instance held in promotion.
	 */
	public Mercury libMercury;
	public Offerwall libOfferwall;

	/**
	 * Both library objects are built around the activity that is most recent when the module is
	 * constructed.
	 */
	public C2SModulePromotion() {
		libMercury = new Mercury(HiveActivity.INSTANCE.getRecentActivity());
		libOfferwall = new Offerwall(HiveActivity.INSTANCE.getRecentActivity());
	}
	
// callback reference for Mercury callback
	private static String callType = null;
	private final static String CALL_TYPE_BADGE_INFO = "badgeInfo";
	private final static String CALL_TYPE_VIEW_INFO = "viewInfo";
	private final static String CALL_TYPE_SHOW = "show";

	/**
	 * These names are both the "type" or "viewId" values accepted from callers and the values
	 * echoed back as "type" or "viewId" in results.
	 */
	private final static String CALL_TYPE_SHOW_NOTICE = "notice";
	private final static String CALL_TYPE_SHOW_EVENT = "event";
	private final static String CALL_TYPE_SHOW_FULLBANNER = "fullBanner";
	private final static String CALL_TYPE_SHOW_FULLBANNER_LEGACY = "fullBannerLegacy";
	private final static String CALL_TYPE_SHOW_NOTICE_ONLY = "noticeOnly";
	private final static String CALL_TYPE_SHOW_CUSTOM_WEBVIEW = "customWebview";
	private final static String CALL_TYPE_SHOW_REVIEW = "review";
	private final static String CALL_TYPE_SHOW_REVIEWEX = "reviewEx";
	private final static String CALL_TYPE_SHOW_MORE_GAMES = "moreGames";
	private final static String CALL_TYPE_SHOW_MAIN = "main";
	private final static String CALL_TYPE_SHOW_OFFERWALL = "offerwall";

	/**
	 * The view last requested by Info or Show, echoed as "type" in show results and as "viewId" in
	 * info replies for named views.
	 */
	private static String showType = null;
	
	/**
	 * The numeric view id of the latest badge or view request; it is reported as viewId only when
	 * showType is the custom webview.
	 */
	private static int badgeType = 0;

	/**
	 * "useStaging" is passed to Offerwall as its debug flag. The image loader is started only when
	 * "useImageBanner" is present and true, which is what lets Show use id -11 for fullBanner. The
	 * offerwall is initialized with the uid known at this moment.
	 */
	public C2SModuleError initialize(C2SModuleArgument argument){
		boolean debug = argument.getBoolean("useStaging");

		argument.getBoolean("showLog");

		boolean useImageBanner = false;
		if(argument.containsKey("useImageBanner")){
			useImageBanner = argument.getBoolean("useImageBanner");
		}

		if(useImageBanner){
			libMercury.initImageLoader();
		}

		libMercury.setCallBack(new FnMercuryCB());
		libOfferwall.initialize(social.uid, debug, new FnOfferwallCB());
		return new C2SModuleError();
	}

	/**
	 * Chooses between the library's game-window show call and its ordinary show call; both receive
	 * the same uid, id and query data.
	 */
	private static void mercuryShowEx(String uid, int type, String queryData, boolean onGameWindow){
		if(onGameWindow){
			promotion.libMercury.mercuryShowExOnGameWindow(uid, type, queryData);
		}
		else{
			promotion.libMercury.mercuryShowEx(uid, type, queryData);
		}
	}

	/**
	 * Maps Mercury event codes to names, with "" for any other code. Codes 1 to 8 come in
	 * opened/closed pairs, and the closed codes 2, 4, 6 and 8 are among those
	 * manageMercuryCallBack treats as a close.
	 */
	private String getStringMercuryResult(int result){
		String res = "";
		switch(result){
		case 1:
			res = "MERCURY_FULL_BANNER_OPENED";
			break;
		case 2:
			res = "MERCURY_FULL_BANNER_CLOSED";
			break;
		case 3:
			res = "MERCURY_MAIN_PAGE_OPENED";
			break;
		case 4:
			res = "MERCURY_MAIN_PAGE_CLOSED";
			break;
		case 5:
			res = "MERCURY_NOTICE_ONLY_OPENED";
			break;
		case 6:
			res = "MERCURY_NOTICE_ONLY_CLOSED";
			break;
		case 7:
			res = "MERCURY_CUSTOM_OPENED";
			break;
		case 8:
			res = "MERCURY_CUSTOM_CLOSED";
			break;
		case 16:
			res = "MERCURY_NETWORK_DISCONNECTED";
			break;
		default:
			break;
		}
		return res;
	}

	/**
	 * Maps offerwall states -11 to -15 to names, with "" for any other state; these are the same
	 * states manageOfferwallCallBack reacts to.
	 */
	private String getStringOfferwallResult(int result){
		String res = "";
		switch(result){
		case -14:
			res = "OFFERWALL_ACTIVATION";
			break;
		case -15:
			res = "OFFERWALL_DEACTIVATION";
			break;
		case -13:
			res = "OFFERWALL_NETWORK_DISCONNECT";
			break;
		case -11:
			res = "OFFERWALL_OPEN";
			break;
		case -12:
			res = "OFFERWALL_CLOSE";
			break;
		default:
			break;
		}
		return res;
	}

	/**
	 * Reacts only when callType is show or badge info. View-info replies come through
	 * FnMercuryCBWithData instead, and with callType null every event is ignored here.
	 */
	private void manageMercuryCallBack(final int type){
		if(CALL_TYPE_SHOW.equals(callType)){
			switch (type) {
			// a view was closed
			case 2:
			case 4:
			case 6:
			case 8:
			case 10:
			{
				// Closing events are posted to the UI thread and pop the pending Show handler with
				// showType, the current offerwall state when available, and state "close".
				HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						C2SModuleArgument delegateArg = new C2SModuleArgument();
						delegateArg.put("type", showType);
						if(promotion != null && promotion.libOfferwall != null) {
							delegateArg.put("offerwallState", promotion.libOfferwall.getOfferwallState());
						}
						delegateArg.put("state", "close");
						completionHandlerList.Pop(C2SModuleApi.PromotionShow, delegateArg, null);
					}
				});
			}
				break;

			// went back from a view
			case 19:
			case 20:
			case 21:
			case 22:
				// Go-back events pop the pending Show handler the same way as a close, but with
				// state "goback".
				HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						C2SModuleArgument delegateArg = new C2SModuleArgument();
						delegateArg.put("type", showType);
						if(promotion != null && promotion.libOfferwall != null) {
							delegateArg.put("offerwallState", promotion.libOfferwall.getOfferwallState());
						}
						delegateArg.put("state", "goback");
						completionHandlerList.Pop(C2SModuleApi.PromotionShow, delegateArg, null);
					}
				});
				break;

			// Code 14 pops the pending Show handler with finishApp 0 and code 15 with finishApp
			// -1; without a Mercury library object the result carries only the type.
			case 14:
			{
				C2SModuleArgument delegateArgNone = new C2SModuleArgument();
				delegateArgNone.put("type", showType);
				if(promotion != null && promotion.libMercury != null){
					delegateArgNone.put("finishApp", 0);
					completionHandlerList.Pop(C2SModuleApi.PromotionShow, delegateArgNone, null);
				}
				else{
					completionHandlerList.Pop(C2SModuleApi.PromotionShow, delegateArgNone, null);
				}
			}
				break;

			case 15:
			{
				C2SModuleArgument delegateArgDone = new C2SModuleArgument();
				delegateArgDone.put("type", showType);
				if(promotion != null && promotion.libMercury != null){
					delegateArgDone.put("finishApp", -1);
					completionHandlerList.Pop(C2SModuleApi.PromotionShow, delegateArgDone, null);
				}
				else{
					completionHandlerList.Pop(C2SModuleApi.PromotionShow, delegateArgDone, null);
				}
			}
				break;

			// network disconnected
			case 16:
				// A network loss pops the pending Show handler with an error, except when the
				// latest show was a review popup, which pushed no handler.
				if(!showType.equals(CALL_TYPE_SHOW_REVIEW)){
					completionHandlerList.Pop(C2SModuleApi.PromotionShow, null, new C2SModuleError("MERCURY_NETWORK_DISCONNECT", C2SModuleError.Code.FailOperation));
				}
				break;

			// video playback started
			case 17:
			{
				// Playback start and finish go straight to the delegate under PromotionPlayback
				// without a Pop, so the pending Show handler stays for the later close.
				C2SModuleArgument delegateArgVideoStart = new C2SModuleArgument();
				delegateArgVideoStart.put("state", "start");
				HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
					@Override 
					public void run() {
						delegate.C2SModuleResult(C2SModuleApi.PromotionPlayback, delegateArgVideoStart, null);
					}
				});
			}
				break;
				
			// video playback finished
			case 18:
			{
				C2SModuleArgument delegateArgVideoFinish = new C2SModuleArgument();
				delegateArgVideoFinish.put("state", "finish");
				HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
					@Override 
					public void run() {
						delegate.C2SModuleResult(C2SModuleApi.PromotionPlayback, delegateArgVideoFinish, null);
					}
				});
			}
				break;
				
			default:
				break;
			}
		}
		else if(CALL_TYPE_BADGE_INFO.equals(callType)){
			// A badge reply reports viewId as the numeric badgeType for a custom webview and as
			// the view name otherwise. badgeType is "none" only for event code -23; any other code
			// reports "new".
			C2SModuleArgument delegateArg = new C2SModuleArgument();
			delegateArg.put("type", "badge");
			if(showType.equals(CALL_TYPE_SHOW_CUSTOM_WEBVIEW)){
				delegateArg.put("viewId", badgeType);
			}
			else{
				delegateArg.put("viewId", showType);
			}
			delegateArg.put("badgeType", type == -23 ? "none" : "new");
			completionHandlerList.Pop(C2SModuleApi.PromotionInfo, delegateArg, null);
		}
	}

	/**
	 * Offerwall states -13 and -12 pop the pending Show handler, with a network error or with a
	 * close result typed "offerwall". States -14 and -15 go straight to the delegate with the new
	 * state and leave any pending handler in place.
	 */
	private void manageOfferwallCallBack(final int state){
		switch(state){
		// network disconnected
		case -13:
			completionHandlerList.Pop(C2SModuleApi.PromotionShow, null, new C2SModuleError("MERCURY_NETWORK_DISCONNECT", C2SModuleError.Code.FailOperation));
			break;
		// offerwall closed
		case -12:
			HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					C2SModuleArgument delegateArg = new C2SModuleArgument();
					delegateArg.put("type", CALL_TYPE_SHOW_OFFERWALL);
					if(promotion != null && promotion.libOfferwall != null) {
						delegateArg.put("offerwallState", promotion.libOfferwall.getOfferwallState());
					}
					completionHandlerList.Pop(C2SModuleApi.PromotionShow, delegateArg, null);
				}
			});
			break;
		// activation / deactivation
		case -14:
		case -15:
			HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
				@Override 
				public void run() {
					C2SModuleArgument delegateArg = new C2SModuleArgument();
					delegateArg.put("offerwallState", state);
					delegate.C2SModuleResult(C2SModuleApi.PromotionShow, delegateArg, null);
				}
			});
			break;
		default:
			break;
		}
	}

	/**
	 * Non-static so that Mercury events can reach the instance method manageMercuryCallBack;
	 * initialize registers one instance of it.
	 */
	private class FnMercuryCB implements Mercury.MercuryCB {	
		@Override
		public void mercuryCallBack(int type) {
			manageMercuryCallBack(type);
		}
	}

	/**
	 * Static because it only reads static state. A new instance is created per view request, but
	 * each one answers according to the current callType, showType and badgeType.
	 */
	private static class FnMercuryCBWithData implements Mercury.MercuryCBWithData {
		@Override
		public void mercuryCallBackWithData(int result, String data) {
			if(CALL_TYPE_VIEW_INFO.equals(callType)){
				if(result == 0){
					C2SModuleArgument delegateArg = new C2SModuleArgument();
					delegateArg.put("type", "view");
					if(showType.equals(CALL_TYPE_SHOW_CUSTOM_WEBVIEW)){
						delegateArg.put("viewId", badgeType);
					}
					else{
						delegateArg.put("viewId", showType);
					}
					// Valid JSON data is passed on re-serialized. Invalid data leaves "data" out
					// of the result, which is still popped as a success.
					try {
						delegateArg.put("data", new JSONObject(data).toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
					completionHandlerList.Pop(C2SModuleApi.PromotionInfo, delegateArg, null);
				}
				else{
					completionHandlerList.Pop(C2SModuleApi.PromotionInfo, null, new C2SModuleError("Mercury data error.", C2SModuleError.Code.FailOperation));
				}
			}
		}
	}
	
	/**
	 * Registered through Offerwall.initialize in initialize; forwards every state to
	 * manageOfferwallCallBack.
	 */
	private class FnOfferwallCB implements Offerwall.OfferwallCB {
		@Override
		public void offerwallCallBack(final int state){
			manageOfferwallCallBack(state);	
		}
	}

	/**
	 * The module keeps no lifecycle state, so these activity lifecycle hooks do nothing.
	 */
	@Override
	public void onWindowFocusChangedInternal(boolean hasFocus) {}
	@Override
	public void onStartInternal() {	}
	@Override
	public void onRestartInternal() {}
	@Override
	public void onResumeInternal() {}
	@Override
	public void onPauseInternal() {}
	@Override
	public void onStopInternal() {}
	@Override
	public void onNewIntentInternal(Intent intent) {	}
	@Override
	public void onDestroyInternal() {}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){}

	@Override
	public void onActivityResultInternal(int requestCode, int resultCode,Intent data) {}
	

}
