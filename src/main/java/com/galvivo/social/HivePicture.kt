/*
 * Lets the app get a picture from the camera, the gallery or a system chooser. Each entry point
 * launches HiveUiActivity with an OnActivityLifecycle object that starts the external activity in
 * onCreate and handles its answer in onActivityResult. The camera and gallery paths pass the
 * returned Uri to getPictureCallback, which reads the image's bounds and orientation, decodes a
 * downscaled bitmap, rotates it upright and returns it as Base64 in the requested format. The
 * chooser path only reports a Uri. Each lifecycle object keeps an isInProgress flag so that
 * onDestroy reports a failure only when no result or launch error was reported first.
 */
package com.galvivo.social

import android.app.Activity
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Parcelable
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.util.Base64
import android.util.DisplayMetrics
import android.widget.Toast
import androidx.core.content.FileProvider
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.Resource
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale

object HivePicture {
	/**
	 * Bitmap을 ByteArray로 변환한다.
	 * @param bitmap  Bitmap
	 * @return ByteArray
	 */
	private fun getByteArrFromBitmap(bitmap: Bitmap?, outputFileType: String?, quality: Int): ByteArray? {
		// Any format name other than JPEG, JPG, PNG or WEBP falls back to JPEG, and so does a null
		// or empty one. Matching ignores case, so "png" selects PNG.
		var outputFormat = Bitmap.CompressFormat.JPEG
		if (!outputFileType.isNullOrEmpty()) {
			when (outputFileType.uppercase(Locale.US)) {
				"JPEG", "JPG" -> outputFormat = Bitmap.CompressFormat.JPEG
				"PNG" -> outputFormat = Bitmap.CompressFormat.PNG
				"WEBP" -> outputFormat = Bitmap.CompressFormat.WEBP
			}
		}
		// Quality is clamped into 0..100 before compress, so 150 becomes 100 and -5 becomes 0. PNG
		// ignores this value because it is lossless.
		var qualityCheckedInt = quality
		if (qualityCheckedInt > 100) {
			qualityCheckedInt = 100
		} else if (qualityCheckedInt < 0) {
			qualityCheckedInt = 0
		}
		var byteArr: ByteArray? = null
		// A null bitmap yields null, and getPictureCallback dereferences that result with !!.
		if (bitmap == null) {
			return null
		}
		// An IOException leaves the result null, while any other exception yields an empty array,
		// which encodes to an empty Base64 string.
		try {
			ByteArrayOutputStream().use { bos ->
				bitmap.compress(outputFormat, qualityCheckedInt, bos)
				byteArr = bos.toByteArray()
			}
		} catch (e: IOException) {
			e.printStackTrace()
		} catch (e: Exception) {
			byteArr = ByteArray(0)
		}
		return byteArr
	}

	/**
	 * 사진의 Orientation 정보를 Degree 값으로 변환한다.
	 * @param exifOrientation  Orientation 값
	 * @return Degree 값
	 */
	private fun getDegreeFromOrientation(exifOrientation: Int): Int {
		// Only the three pure rotation values are mapped. Mirrored or transposed EXIF
		// orientations, and ORIENTATION_NORMAL, all give 0, so no rotation is applied for them.
		return when (exifOrientation) {
			ExifInterface.ORIENTATION_ROTATE_90 -> 90
			ExifInterface.ORIENTATION_ROTATE_180 -> 180
			ExifInterface.ORIENTATION_ROTATE_270 -> 270
			else -> 0
		}
	}

	/**
	 * ALBUM, CAMERA를 통해 촬영된 이미지를 불러와 BASE64 문자열로 반환해주는 콜백메소드
	 * @param activity Activity
	 * @param uri     Uri
	 * @param maxLongSize 최대 허용 긴 변 사이즈
	 * @param outputFileType "PNG" or "WEBP" or "JPEG"
	 * @param quality 이미지 변환 퀄리티 (0~100)
	 * @return BASE64 문자열
	 */
	internal fun getPictureCallback(activity: Activity, uri: Uri, maxLongSize: Int, outputFileType: String, quality: Int): String {
		// Works in two passes on the same BitmapFactory.Options. First only the bounds are read,
		// to learn the source size and the orientation in degrees. Then the image is decoded with
		// a density-based scale so its longer side fits the limit, rotated upright and compressed
		// to Base64. Every failure is thrown as an exception for the caller to turn into a result.
		LoggerImpl.d(uri.toString())
		var orientation = 0
		val options = BitmapFactory.Options()
		when {
			// Uri가 CONTENT 형식일 경우
			uri.scheme?.contains("content") == true -> {
				// The WIDTH and HEIGHT columns are only added to the projection from Jelly Bean
				// on.
				val projection: Array<String> =
					if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
						arrayOf(
							MediaStore.Images.ImageColumns.DATA,
							MediaStore.Images.ImageColumns.SIZE,
							MediaStore.Images.ImageColumns.DISPLAY_NAME,
							MediaStore.Images.ImageColumns.TITLE,
							MediaStore.Images.ImageColumns.MIME_TYPE,
							MediaStore.Images.ImageColumns.ORIENTATION,
							MediaStore.Images.ImageColumns.WIDTH,
							MediaStore.Images.ImageColumns.HEIGHT
						)
					} else {
						arrayOf(
							MediaStore.Images.ImageColumns.DATA,
							MediaStore.Images.ImageColumns.SIZE,
							MediaStore.Images.ImageColumns.DISPLAY_NAME,
							MediaStore.Images.ImageColumns.TITLE,
							MediaStore.Images.ImageColumns.MIME_TYPE,
							MediaStore.Images.ImageColumns.ORIENTATION
						)
					}
				// Content Resolver를 통해 이미지 정보 획득
				val cursor: Cursor? = activity.contentResolver.query(
					uri,
					projection,
					null,
					null,
					null
				)
				// A null cursor aborts with an exception, which the callers report as an UNKNOWN
				// failure.
				if (cursor == null) {
					throw Exception("not found image.")
				} else {
					cursor.use { cursor ->
						cursor.moveToFirst()

						// 이미지 크기
						cursor.getLong(
							cursor.getColumnIndex(MediaStore.Images.ImageColumns.SIZE)
						)
						cursor.getString(
							cursor.getColumnIndex(MediaStore.Images.ImageColumns.MIME_TYPE)
						)
						// The MediaStore ORIENTATION column already holds degrees (0, 90, 180 or
						// 270), so it is used directly, unlike the EXIF tag in the file branch.
						orientation = cursor.getInt(
							cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION)
						)
					}

					// if the bitmap size is not available
					if (options.outWidth == 0 || options.outHeight == 0) {
						// With inJustDecodeBounds set, decodeStream allocates no pixels and only
						// fills outWidth and outHeight for the scaling step below.
						activity.contentResolver.openInputStream(uri)?.use { inputStream ->
							options.inJustDecodeBounds = true
							BitmapFactory.decodeStream(inputStream, null, options)
						}
					}
				}
			}

			// Uri가 FILE 형식일 경우
			uri.scheme?.contains("file") == true -> {
				// Bounds are read straight from the file path, and EXIF supplies the orientation,
				// which getDegreeFromOrientation turns into degrees.
				options.inJustDecodeBounds = true
				BitmapFactory.decodeFile(uri.path, options)
				if (uri.path != null) {
					// 카메라로부터 Image Orientation 값 가져오기
					val exifInterface = ExifInterface(uri.path!!)
					val exifOrientation = exifInterface.getAttributeInt(
						ExifInterface.TAG_ORIENTATION,
						ExifInterface.ORIENTATION_NORMAL
					)
					orientation = getDegreeFromOrientation(exifOrientation)
					val originalWidth = exifInterface.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0)
					val originalHeight = exifInterface.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0)
					// BitmapFactory reports -1 when it cannot decode the header, so the EXIF
					// dimensions serve as the fallback size.
					if (options.outWidth == -1) options.outWidth = originalWidth
					if (options.outHeight == -1) options.outHeight = originalHeight
				}
			}

			// CONTENT 또는 FILE 형식이 아닌 경우
			else -> throw Exception("unknwon uri scheme.$uri")
		}
		LoggerImpl.d("Bitmap original w : ${options.outWidth} h :${options.outHeight}")

		// Image Scaling
		val maxSafeSize = 8192
		// The limit is maxLongSize capped at 8192 and raised to at least 1. The ratio is set by
		// whichever side exceeds the limit most. For example, a 4000x3000 image with maxLongSize
		// 1024 gives min(1024/4000, 1024/3000) = 0.256.
		val maxImageSize = Integer.max(if (maxLongSize < maxSafeSize) maxLongSize else maxSafeSize, 1).toFloat()
		val ratio = Math.min(maxImageSize / options.outWidth, maxImageSize / options.outHeight)

		// The decoder scales by inTargetDensity / inDensity, so a ratio of 0.256 gives 2560/10000
		// and the 4000x3000 image decodes to about 1024x768. A ratio of 1 or more leaves the size
		// unchanged, so small images are never enlarged.
		if (ratio < 1) {
			val imageDensity = 10000
			options.inDensity = imageDensity
			options.inTargetDensity = (imageDensity * ratio).toInt()
		}

		// 이미지 불러오기(실제 사용)
		options.inJustDecodeBounds = false
		var base64 = ""
		// The stream is reopened through the ContentResolver for both schemes, since it also
		// accepts file Uris. inJustDecodeBounds is now off, so pixels are allocated this time.
		val inputStream = activity.contentResolver.openInputStream(uri)
		val getBitmap = BitmapFactory.decodeStream(inputStream, null, options)
		inputStream?.close()

		val displayMetrics = DisplayMetrics()
		activity.windowManager.defaultDisplay.getMetrics(displayMetrics)
		if (getBitmap == null) {
			throw Exception("invalid bitmap.")
		} else {
			// Setting density only changes how the bitmap is scaled when drawn, not its pixels, so
			// the encoded output keeps the decoded size.
			getBitmap.density = displayMetrics.densityDpi
			LoggerImpl.d(
				"Bitmap (w:${getBitmap.width}, h:${getBitmap.height}) "
						+ getBitmap.rowBytes
						* getBitmap.height
						+ " bytes, Density : ${getBitmap.density} Picture Orientation is $orientation"
			)
		}

		// 사진 가로, 세로로 회전
		var rotatedBitmap = getBitmap
		// ORIENTATION_UNDEFINED is 0, so this rotates whenever a nonzero angle in degrees was
		// found. getRotatedBitmap also ignores 0.
		if (orientation != ExifInterface.ORIENTATION_UNDEFINED) {
			rotatedBitmap = getRotatedBitmap(getBitmap, orientation)
		}
		// NO_WRAP produces a single line with no newline characters. If the byte array is null,
		// the !! throws, and the callers catch that as a failure.
		base64 = String(Base64.encode(getByteArrFromBitmap(rotatedBitmap, outputFileType, quality)!!, Base64.NO_WRAP), Charsets.UTF_8)
		return base64
	}

	/**
	 * Rotates around the centre with filtering. createBitmap sizes the result to the rotated
	 * bounds, so 90 or 270 degrees swaps width and height. When a new bitmap comes back, the input
	 * is recycled and must not be used again. On OutOfMemoryError the unrotated input is returned.
	 */
	private fun getRotatedBitmap(bitmap: Bitmap?, degrees: Int): Bitmap? {
		var rotatedBitmap: Bitmap? = bitmap
		if (degrees != 0 && rotatedBitmap != null) {
			val m = Matrix()
			m.setRotate(degrees.toFloat(), rotatedBitmap.width.toFloat() / 2, rotatedBitmap.height.toFloat() / 2)
			try {
				val converted =
					Bitmap.createBitmap(rotatedBitmap, 0, 0, rotatedBitmap.width, rotatedBitmap.height, m, true)
				if (rotatedBitmap != converted) {
					rotatedBitmap.recycle()
					rotatedBitmap = converted
				}
			} catch (ex: OutOfMemoryError) { // 메모리 부족 : 회전 되지 않은 그대로를 내보낸다.
				LoggerImpl.w("getRotatedBitmap Failed. out if Memory")
			}
		}
		return rotatedBitmap
	}

	/**
	 * Receives the outcome of getPictureFromCamera and getPictureFromGallery. On success it gets a
	 * default ResultAPI with the Base64 string; otherwise it gets an UNKNOWN or CANCELED result
	 * with null.
	 */
	interface HivePictureResultListener {
		fun onHivePictureResult(result: ResultAPI, base64encodeString: String?)
	}

	/**
	 * CAMERA 기동하여 촬영된 이미지를 읽어온다.
	 */
	fun getPictureFromCamera(maxLongSize: Int, outputFileType: String, quality: Int, listener: HivePictureResultListener) {
		// Hosts the capture in HiveUiActivity, launched from HiveActivity.recentActivity. The
		// lifecycle object below owns the temporary output file from its creation in onCreate
		// until onActivityResult deletes it.
		HiveUiActivity.launch(HiveActivity.recentActivity, object : OnActivityLifecycle() {
			private val REQUEST_CODE_PICK_FROM_CAMERA = 0xCA00
			lateinit var imageTemp: File
			lateinit var mImageCaptureUri: Uri

			// activity.finish()를 수행하기 전에 App이 백그라운드로 이동시켜 정상 수행되지 않을 수 있는 경우를 구분하기 위해 사용 됨.
			private var isInProgress = true

			override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
				super.onCreate(activity, savedInstanceState)
				try {
					// The camera app writes the photo into this empty temp file in the app's
					// external files directory. From Android N on, a file Uri handed to another
					// app throws FileUriExposedException, so a FileProvider content Uri is used
					// instead. Its authority must match the provider the app declares.
					imageTemp = File.createTempFile(
						"tmp_",
						".jpeg",
						activity.getExternalFilesDir(null)
					)
					mImageCaptureUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						FileProvider.getUriForFile(
							activity,
							activity.applicationContext.packageName + ".provider",
							imageTemp
						)
					} else {
						Uri.fromFile(imageTemp)
					}
					// deleteOnExit is only a backstop; onActivityResult deletes the file
					// explicitly.
					imageTemp.deleteOnExit()
					@Suppress("DEPRECATION") val intent =
						Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
							putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri)
						}
					activity.startActivityForResult(intent, REQUEST_CODE_PICK_FROM_CAMERA)
				} catch (e: Exception) {
					// Clearing the flag before finish keeps onDestroy from sending a second
					// failure to the listener.
					isInProgress = false
					e.printStackTrace()
					// Toast msg : No camera 또는 ALBUM을 구동할만한 앱이 없을경우
					Toast.makeText(
						activity,
						Resource.getString("hive_social_allow_camera_album"),
						Toast.LENGTH_SHORT
					).show()
					listener.onHivePictureResult(
						ResultAPI(
							ResultAPI.UNKNOWN,
							ResultAPI.Code.SocialHIVEResponseFailGetPictureFromCamera,
							e.localizedMessage
						), null
					)
					activity.finish()
				}
			}

			override fun onActivityResult(
				activity: Activity,
				requestCode: Int,
				resultCode: Int,
				data: Intent?
			) {
				isInProgress = false
				var base64 = ""
				// The result is read back through a file Uri, so getPictureCallback takes its file
				// branch and can read EXIF orientation from the path. The same path is used below
				// to delete the file.
				mImageCaptureUri = Uri.fromFile(imageTemp)
				if (resultCode == Activity.RESULT_OK) {
					// Any exception from getPictureCallback becomes an UNKNOWN result. This
					// includes an unknown scheme, a missing cursor and an undecodable image.
					try {
						// CAMERA에서 가져온 Uri를 Converter를 활용하여 BASE64 이미지를 반환한다.
						base64 = getPictureCallback(activity, mImageCaptureUri, maxLongSize, outputFileType, quality)
						listener.onHivePictureResult(ResultAPI(), base64)
					} catch (e: Exception) {
						LoggerImpl.w("Camera Capture Failed : ${e.localizedMessage}")
						listener.onHivePictureResult(
							ResultAPI(
								ResultAPI.UNKNOWN,
								ResultAPI.Code.SocialHIVEResponseFailGetPictureFromCamera,
								e.localizedMessage
							), null
						)
					}
				} else {
					// CAMERA 촬영 취소
					LoggerImpl.d(null, "Camera Capture Canceled : ")
					listener.onHivePictureResult(
						ResultAPI(
							ResultAPI.CANCELED,
							ResultAPI.Code.SocialHIVEResponseFailGetPictureFromCamera
						), null
					)
				}
				// 임시파일 삭제
				val tmpImageFile = File(mImageCaptureUri.path!!)
				// The temp file is deleted on success, failure and cancel alike, since a
				// successful Base64 string already holds the image.
				LoggerImpl.d("file.exists() : ${tmpImageFile.exists()}")
				LoggerImpl.d("file.delete() : ${tmpImageFile.delete()}")
				activity.finish()
			}

			override fun onDestroy(activity: Activity) {
				// The flag is still set here only when the activity is destroyed before a result
				// or launch error was reported, for example after the app moved to the background.
				if (isInProgress) {
					listener.onHivePictureResult(
						ResultAPI(
							ResultAPI.UNKNOWN,
							ResultAPI.Code.SocialHIVEResponseFailGetPictureFromCamera,
							"HiveUiActivity destroy"
						), null
					)
				}
				super.onDestroy(activity)
			}
		})
	}

	/**
	 * Receives the Uri chosen through getPictureFromChooser, or null on cancel or failure. Nothing
	 * is decoded on this path.
	 */
	interface ChooserResultListener {
		fun onChooserResult(result: ResultAPI, uri: Uri?)
	}

	/**
	 * Chooser 기동하여 Camera, Gallery를 통해 이미지를 읽어온다.
	 */
	fun getPictureFromChooser(listener: ChooserResultListener) {
		// Offers one chooser that combines a content picker for openable images with a camera
		// capture into a temp file. It reports only the resulting Uri, and keeps the camera temp
		// file only when that file's Uri is what gets reported.
		HiveUiActivity.launch(HiveActivity.recentActivity, object : OnActivityLifecycle() {
			var mImageCaptureUri: Uri? = null
			private var mImageTempFile: File? = null
			private var mKeepImageTemp = false
			private val REQUEST_CODE_PICK_FROM_CHOOSER = 0xBA00
			private val IMAGE_TYPE = "image/*"

			// activity.finish()를 수행하기 전에 App이 백그라운드로 이동시켜 정상 수행되지 않을 수 있는 경우를 구분하기 위해 사용 됨.
			private var isInProgress = true

			override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
				super.onCreate(activity, savedInstanceState)
				try {
					val takePhotoIntents = ArrayList<Intent>()

					val imageTemp = File.createTempFile(
						"tmp_",
						".jpeg",
						activity.getExternalFilesDir(null)
					)
					mImageCaptureUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						FileProvider.getUriForFile(
							activity,
							activity.applicationContext.packageName + ".provider",
							imageTemp
						)
					} else {
						Uri.fromFile(imageTemp)
					}
					imageTemp.deleteOnExit()
					mImageTempFile = imageTemp
					@Suppress("DEPRECATION") val takePhotoIntent = Intent(
						MediaStore.ACTION_IMAGE_CAPTURE
					).apply {
						putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri)
					}
					takePhotoIntents.add(takePhotoIntent)

					// 사진을 가져오는 Intent
					val pickPhotoIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
						addCategory(Intent.CATEGORY_OPENABLE)
						type = IMAGE_TYPE
					}
					// EXTRA_INITIAL_INTENTS places the camera intent beside the apps that handle
					// the GET_CONTENT intent, all in the same chooser.
					val chooserIntent = Intent(Intent.ACTION_CHOOSER).apply {
						putExtra(Intent.EXTRA_INTENT, pickPhotoIntent)
						// Provide intent for Camera Launch ..
						val intents = takePhotoIntents.toTypedArray<Parcelable>()
						putExtra(Intent.EXTRA_INITIAL_INTENTS, intents)
					}

					activity.startActivityForResult(chooserIntent, REQUEST_CODE_PICK_FROM_CHOOSER)
				} catch (e: Exception) {
					isInProgress = false
					e.printStackTrace()
					// Toast msg : No camera 또는 ALBUM을 구동할만한 앱이 없을경우
					Toast.makeText(
						activity,
						Resource.getString("hive_social_allow_camera_album"),
						Toast.LENGTH_SHORT
					).show()
					listener.onChooserResult(
						ResultAPI(
							ResultAPI.UNKNOWN,
							ResultAPI.Code.SocialHIVEResponseFailGetPictureFromChooser,
							e.localizedMessage
						), null
					)
					activity.finish()
				}
			}

			/**
			 * 두번째 activity에서 불러온 사진을 선택했을 때 해당 image의 uri를 반환한다.
			 *
			 * @param requestCode 요청 코드
			 * @param resultCode  결과 코드
			 * @param data        호출한 인테트
			 */
			override fun onActivityResult(
				activity: Activity,
				requestCode: Int,
				resultCode: Int,
				data: Intent?
			) {
				isInProgress = false
				if (resultCode == Activity.RESULT_OK) {
					try {
						// Three cases are checked in order. A DocumentsContract Uri is copied to a
						// temp file and replaced by a Uri for the copy. Any other returned Uri is
						// passed on as is. With no data at all, the camera temp Uri set in
						// onCreate is reported.
						val uri: Uri? = if (data?.data != null && DocumentsContract.isDocumentUri(activity, data.data)) {
							LoggerImpl.d("[HivePicture] getPictureFromChooser return newUri")
							val newUri = convertDocumentUriToContentUri(activity, data.data)
							newUri
						} else if (data?.data != null && !DocumentsContract.isDocumentUri(activity, data?.data)) {
							LoggerImpl.d("[HivePicture] getPictureFromChooser return data.data")
							data.data
						} else if (mImageCaptureUri != null) {
							LoggerImpl.d("[HivePicture] getPictureFromChooser return mImageCaptureUri")
							mImageCaptureUri
						} else {
							LoggerImpl.d("[HivePicture] getPictureFromChooser return null")
							null
						}
						// The camera temp file survives only when its Uri is what the listener
						// receives. A cancel, an exception or a picked image leaves this false, so
						// the file is deleted below.
						mKeepImageTemp = uri == mImageCaptureUri
						listener.onChooserResult(ResultAPI(), uri)
					} catch (e: Exception) {
						LoggerImpl.w("Chooser Failed : ${e.localizedMessage}")
						listener.onChooserResult(ResultAPI(
							ResultAPI.UNKNOWN,
							ResultAPI.Code.SocialHIVEResponseFailGetPictureFromChooser,
							e.localizedMessage), null)
					}
				} else {
					LoggerImpl.d(null, "Chooser Canceled : ")
					listener.onChooserResult(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.SocialHIVEResponseFailGetPictureFromChooser), null)
				}

				// Deletes the camera temp file unless it was handed to the listener, then closes
				// the host activity.
				val tmpImagePath = if (mKeepImageTemp) null else mImageTempFile?.path
				if (tmpImagePath != null) {
					val tmpImageFile = File(tmpImagePath)
					LoggerImpl.d("file.exists() : ${tmpImageFile.exists()}")
					LoggerImpl.d("file.delete() : ${tmpImageFile.delete()}")
				}
				activity.finish()
			}

			// Copies the document's bytes into a new temp file in the default temp directory and
			// returns a Uri for that copy. The copy is not deleted here, so it outlives this
			// activity. Returns null for a null input, a stream that cannot be opened, or any
			// exception.
			private fun convertDocumentUriToContentUri(
				activity: Activity,
				documentUri: Uri?
			): Uri? {
				if (documentUri == null) {
					LoggerImpl.d("[HivePicture] convertDocumentUriToContentUri param's documentUri is null")
					return null
				}
				var ret: Uri? = null
				try {
					activity.contentResolver.openInputStream(documentUri)
						?.use { inputStream ->
							val tmpFile = File.createTempFile(
								"tmp_",
								".jpeg"
							)
							FileOutputStream(tmpFile).use { fileOutputStream ->
								val buffer = ByteArray(1024)
								var size = 0
								// read returns -1 at the end of the stream, which ends the loop.
								// The 1024-byte buffer keeps memory use fixed whatever the image
								// size.
								while (inputStream.read(buffer).also { size = it } > 0) {
									fileOutputStream.write(buffer, 0, size)
								}
							}
							ret = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
								FileProvider.getUriForFile(
									activity,
									activity.applicationContext.packageName + ".provider",
									tmpFile
								)
							} else {
								Uri.fromFile(tmpFile)
							}
						}
					if (ret == null) {
						LoggerImpl.w("[HivePicture] convertDocumentUriToContentUri is null")
					}
				} catch (e: Exception) {
					LoggerImpl.w("[HivePicture] convertDocumentUriToContentUri exception: ${e.message}")
					ret = null
				}

				return ret
			}

			override fun onDestroy(activity: Activity) {
				// Reports a failure only if neither a result nor a launch error was reported
				// before destruction.
				if (isInProgress) {
					listener.onChooserResult(ResultAPI(
						ResultAPI.UNKNOWN,
						ResultAPI.Code.SocialHIVEResponseFailGetPictureFromChooser,
						"HiveUiActivity destroy"),
						null
					)
				}
				super.onDestroy(activity)
			}
		})
	}

	/**
	 * ALBUM 기동하여 Gallery 통해 이미지를 읽어온다.
	 */
	fun getPictureFromGallery(maxLongSize: Int, outputFileType: String, quality: Int, listener: HivePictureResultListener) {
		// Opens the system picker for MediaStore images and converts the picked Uri with
		// getPictureCallback. No temp file is created on this path, so nothing needs deleting.
		HiveUiActivity.launch(HiveActivity.recentActivity, object : OnActivityLifecycle() {
			private val REQUEST_CODE_PICK_FROM_ALBUM = 0xA1B0

			// activity.finish()를 수행하기 전에 App이 백그라운드로 이동시켜 정상 수행되지 않을 수 있는 경우를 구분하기 위해 사용 됨.
			private var isInProgress = true

			override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
				super.onCreate(activity, savedInstanceState)
				val intent = Intent(Intent.ACTION_PICK)
				intent.type = MediaStore.Images.Media.CONTENT_TYPE
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
				try {
					activity.startActivityForResult(intent, REQUEST_CODE_PICK_FROM_ALBUM)
				} catch (e: Exception) {
					isInProgress = false
					e.printStackTrace()
					// Toast msg : No camera 또는 ALBUM을 구동할만한 앱이 없을경우
					Toast.makeText(
						activity,
						Resource.getString("hive_social_allow_camera_album"),
						Toast.LENGTH_SHORT
					).show()
					listener.onHivePictureResult(
						ResultAPI(
							ResultAPI.UNKNOWN,
							ResultAPI.Code.SocialHIVEResponseFailGetPictureFromGallery,
							e.localizedMessage
						), null
					)
					activity.finish()
				}
			}

			override fun onActivityResult(
				activity: Activity,
				requestCode: Int,
				resultCode: Int,
				data: Intent?
			) {
				isInProgress = false
				LoggerImpl.d("ALBUM ExternalStorageState : ${Environment.getExternalStorageState()}")
				var base64 = ""
				if (resultCode == Activity.RESULT_OK) {
					try {
						// ALBUM에서 가져온 Uri를 Converter를 활용하여 BASE64 이미지를 반환한다.
						val uri =  data?.data
						// A missing Intent or data Uri is turned into an exception, so it is
						// reported through the same UNKNOWN failure path as a decode error.
						if (data != null && uri != null) {
							base64 = getPictureCallback(activity, uri, maxLongSize, outputFileType, quality)
						} else {
							throw Exception("ALBUM Intent data is null")
						}
						listener.onHivePictureResult(ResultAPI(), base64)
					} catch (e: Exception) {
						LoggerImpl.w("ALBUM Failed : ${e.localizedMessage}")
						listener.onHivePictureResult(
							ResultAPI(
								ResultAPI.UNKNOWN,
								ResultAPI.Code.SocialHIVEResponseFailGetPictureFromGallery,
								e.localizedMessage
							), null
						)
					}
				} else {
					// 앨범 사진 가져오기 취소
					LoggerImpl.d(null, "ALBUM Canceled : ")
					listener.onHivePictureResult(
						ResultAPI(
							ResultAPI.CANCELED,
							ResultAPI.Code.SocialHIVEResponseFailGetPictureFromGallery
						), null
					)
				}
				activity.finish()
			}

			override fun onDestroy(activity: Activity) {
				// As with the other sources, this fires only when the activity dies before a
				// result or launch error was handled.
				if (isInProgress) {
					listener.onHivePictureResult(
						ResultAPI(
							ResultAPI.UNKNOWN,
							ResultAPI.Code.SocialHIVEResponseFailGetPictureFromGallery,
							"HiveUiActivity destroy"
						), null
					)
				}
				super.onDestroy(activity)
			}
		})
	}
}
