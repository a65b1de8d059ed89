package jp.quatenex.linecard.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import jp.quatenex.linecard.android.CardApplication;
import jp.quatenex.linecard.android.net.AbstractUrlRequest;
import jp.quatenex.linecard.android.net.ResourceRequestWrapper;
import jp.quatenex.linecard.android.resources.CardPackageDownloadStatusManager;
import jp.quatenex.linecard.android.resources.ResourceConstants;
import jp.quatenex.linecard.android.resources.TemplatePreviewModel;
import jp.quatenex.linecard.android.template.TemplateContext;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.message.BasicHeader;

/**
 * 리소스 로드 및 다운로드 유틸리티.
 * 에러는 RuntimeException 전파 대신 결과 코드로 반환한다.
 * 다운로드시 핸들러가 지정되면 다음 신호를 전송한다.
 *              1. 다운로드 시작 신호
 *              2. 리소스 다운로드시 수신받은 길이를 지속적으로 전송
 *              3. 다운로드 완료 - 결과 코드 전송
 */
public class ResourceUtils {
	
	private static final String TEMPLATE_MANIFEST_JSON = "template.json";
	public static final int DEFAULT_FILE_DOWNLOAD_BUFFER_SIZE = 8192;
	public static final String RESOURCE_FROM_ASSET_ONLY = "resource.onlyFromAsset";
	
	private static final String[] IMAGE_FILE_EXTENSIONS =
			new String[] {".jpg", ".jpeg", ".png", ".gif", "bmp"};

	public static InputStream getClassResourceAsStream(String name) {
		return ResourceUtils.class.getClassLoader().getResourceAsStream(name);
	}
	
	/**
	 * Line breaks are normalized to "\n", and one follows every line, so non-empty output always
	 * ends with "\n". A read error returns what was read so far.
	 */
	public static String getClassResourceAsString(String name) {
		InputStream is = getClassResourceAsStream(name);
		StringBuffer sb = new StringBuffer();
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		String line;
		try {
			while ((line = br.readLine()) != null) {
				sb.append(line);
				sb.append("\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		closeQuietly(is);
		closeQuietly(br);
		return sb.toString();
	}
	
	/**
	 * 프리뷰 이미지 파일에 대한 자원 URL을 추정한다.
	 * @param previewInfo
	 * @return
	 */
	public static String guessPreviewImageDownloadURL(TemplatePreviewModel previewInfo) {
		return new StringBuilder()
				.append(AbstractUrlRequest.getBaseUrl())
				.append(ResourceConstants.RESOURCE_PATH_IMAGE.getPath())
				.append(guessPreviewImageFilename(previewInfo))
				.append("?v=")
				.append(previewInfo.getVersion())
				.toString();
	}
	
	/**
	 * 프리뷰 이미지 파일의 파일명을 추정한다.
	 * @param previewInfo
	 * @return
	 */
	public static String guessPreviewImageFilename(TemplatePreviewModel previewInfo) {
		return new StringBuilder()
				.append(previewInfo.getId())
				.append(".")
				.append(previewInfo.getPreviewExtension())
				.toString();
	}

	/**
	 * 카드 패키지 파일의 파일명을 추정한다.
	 * @param previewInfo
	 * @return
	 */
	public static String guessCardPackageFilename(TemplatePreviewModel previewInfo) {
		return new StringBuilder()
				.append(previewInfo.getId())
				.append(".zip")
				.toString();
	}
	
	/** 어플리케이션의 로컬 프로퍼티 값을 가져온다.
	 * <p>로컬 프로퍼티 값은 기본적으로 app-config.properties에 의해 결정되는데,
	 * <code>Phase</code> 즉, 배포 환경이 local, alpha, 혹은 beta인 경우 외부 캐시 디렉터리에 app-config.properties 
	 * 파일이 존재하고 키 값이 있으면 이 값을 우선적으로 사용하며, 이때 경고 메시지가 출력된다.</p>
	 * <p>만약 키에 해당하는 값을 찾을 수 없을 경우 빈 스트링이 반환된다.</p>
	 * @param key
	 * @return
	 */
	public static String getAppConfigProperty(String key) {
		// The bundled file is parsed again on every call; nothing is kept between calls.
		String value = null;
		Properties prop = new Properties();
		String propPath = "app-config.properties";
		InputStream is = getClassResourceAsStream(propPath);
		try {
			prop.load(is);
			value = prop.getProperty(key);
		} catch (IOException e) {
			Logger.e("FATAL: Application configuration file is compromised.");
		}
		
		// A missing key becomes "", so Boolean.parseBoolean on the result yields false.
		if (value == null) {
			Logger.d("Value for " + key + " is not found"
					+ ", coercing to empty string");
			value = "";
		}

		// Override by configuration file on external cache
		String phase = prop.getProperty("phase");
		if ("local".equals(phase) || "alpha".equals(phase) || "beta".equals(phase)) {
			File externalPropFile = new File(CardApplication.getInstance().getExternalCacheDir(),
					"app-config.properties");
			if (externalPropFile.exists()) {
				FileInputStream fis = null;
				String overridenValue = null;
				try {
					fis = new FileInputStream(externalPropFile);
					Properties externalProp = new Properties();
					externalProp.load(fis);
					overridenValue = externalProp.getProperty(key);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// A key present in the external file wins even when its value is empty.
				if (overridenValue != null) {
					Logger.w("Property value " + key 
							+ " is overriden by configuration file on external cache");
					value = overridenValue;
				}
				closeQuietly(fis);
			}
		}
		
		closeQuietly(is);
		return value;
	}
	
	/**
	 * 캐시 혹은 asset에 존재하는 카드 리소스를 문자열로 반환한다. 카드 리소스는 템플릿 자원을 말하며,
	 * 캐시 디렉토리에 있으면 캐시를, 없으면 asset을 사용한다.
	 * @param resourceType 기준 디렉토리
	 * @param resourceName
	 * @return
	 */
	public static String getCachedCardResourceAsString(ResourceConstants resourceType, String resourceName) {
		InputStream is = getCachedCardResourceAsStream(resourceType, resourceName);
		String content = inputStreamToString(is);
		closeQuietly(is);
		return content;
	}
	
	/**
	 * 캐시 혹은 asset에 존재하는 카드 리소스를 비트맵으로 반환한다. 카드 리소스는 템플릿 자원을 말하며,
	 * 캐시 디렉토리에 있으면 캐시를, 없으면 asset을 사용한다.
	 * @param resourceType 기준 디렉토리
	 * @param resourceName
	 * @return
	 */
	public static Bitmap getCachedCardResourceAsBitmap(ResourceConstants resourceType, String resourceName) {
		InputStream is = getCachedCardResourceAsStream(resourceType, resourceName);
		Bitmap content = BitmapFactory.decodeStream(is);
		closeQuietly(is);
		return content;
	}
	
	/**
	 * 캐시 혹은 asset에 존재하는 카드 리소스를 입력스트림으로 반환한다. 카드 리소스는 템플릿 자원을 말하며,
	 * 캐시 디렉토리에 있으면 캐시를, 없으면 asset을 사용한다. 찾을 수 없으면 null을 반환한다.
	 * @param resourceType 기준 디렉토리
	 * @param resourceName
	 * @return
	 */
	public static InputStream getCachedCardResourceAsStream(ResourceConstants resourceType, String resourceName) {
		// The same relative path, type path plus name, is tried under the external cache directory
		// and then in assets. A cache file wins even if assets also hold one. Returns null when
		// neither opens; the caller owns and closes the stream.
		String fileName = new StringBuilder()
				.append(resourceType.getPath())
				.append(resourceName)
				.toString();
		File cacheResource = new File(
				CardApplication.getInstance().getExternalCacheDir(), fileName);
		InputStream is = null;
		if (cacheResource.exists()) {
			try {
				is = new FileInputStream(cacheResource);
				Logger.d("Using cache for " + resourceType.getPath() + resourceName);
			} catch (FileNotFoundException e) {
				Logger.e("Resource " + resourceType.getPath() + resourceName
						+ " is not found in cache!!");
			}
		} else {
			try {
				is = CardApplication.getInstance().getAssets().open(fileName);
				Logger.d("Using asset for " + resourceType.getPath() + resourceName);
			} catch (IOException e) {
				Logger.e("Resource " + resourceType.getPath() + resourceName
						+ " is not found in asset!!");
			}
		}
		return is;
	}
	
	/** 지정된 프리뷰 모델의 프리뷰 이미지가 로컬에 존재하는지 확인한다.
	 * @param model
	 * @return
	 */
	public static boolean isPreviewImageCached(TemplatePreviewModel model) {
		String fileName = new StringBuilder()
				.append(ResourceConstants.RESOURCE_PATH_IMAGE.getPath())
				.append(guessPreviewImageFilename(model))
				.toString();
		File cacheResource = new File(
				CardApplication.getInstance().getExternalCacheDir(), fileName);
		boolean exist = true;
		// Unlike the package check, any cached preview file counts, whatever its recorded version.
		if (cacheResource.exists()) {
			Logger.d("Preview exist in external cache");
		} else {
			try {
				InputStream is = CardApplication.getInstance().getAssets().open(fileName);
				exist = (is != null);
				closeQuietly(is);
				Logger.d("Preview exist in asset");
			} catch (IOException e) {
				Logger.e("Preview image of " + model + " does not exist in local!!");
				exist = false;
			}
		}
		return exist;
	}
	
	/**
	 * 지정된 프리뷰 모델의 카드 패키지가 로컬에 존재하는지 확인한다.
	 * @param model
	 * @return
	 */
	public static boolean isCardResourceCached(TemplatePreviewModel model) {
		String fileName = new StringBuilder()
				.append(ResourceConstants.RESOURCE_PATH_CARD.getPath())
				.append(guessCardPackageFilename(model))
				.toString();
		File cacheResource = new File(
				CardApplication.getInstance().getExternalCacheDir(), fileName);
		boolean exist = true;
		if (cacheResource.exists()) {
			// 캐시된 패키지의 버전이 모델 버전과 같은지 확인
			if (getCachedCardPackageVersion(model) == model.getVersion()) {
				Logger.d("A flawless ZIP package : " + model);
			} else {
				Logger.d("Flawed ZIP package: " + model);
				exist = false;
			}
		} else {
			try {	
				InputStream is = CardApplication.getInstance().getAssets().open(fileName);
				exist = (is != null);
				closeQuietly(is);
			} catch (IOException e) {
				exist = false;
			}
		}
		return exist;
	}
	
	/**
	 * 해당 파일이 정상적인 형식의 ZIP 리소스인지 검사한다. 
	 * @param zipFile
	 * @return
	 */
	public static boolean isZIPFileCorrect(File zipFile) {
		ZipFile zf = null;
		try {
			zf = new ZipFile(zipFile, ZipFile.OPEN_READ);
		} catch (IOException e) {
			e.printStackTrace();
		}
		boolean correctFormat = false;
		if (zf == null) {
			correctFormat = false;
		} else {
			Enumeration<? extends ZipEntry> zipEntries = zf.entries();
			while (zipEntries.hasMoreElements()) {
				// Entry names are lowercased, so "Template.JSON" is accepted. It must sit at the
				// archive root: "x/template.json" does not match.
				if (TEMPLATE_MANIFEST_JSON
						.equals(zipEntries.nextElement().getName().toLowerCase())) {
					correctFormat = true;
				}
			}
			closeQuietly(zf);
		}
		
		return correctFormat;
	}
	
	/**
	 * 입력스트림을 문자열로 전환한다.
	 * @param is
	 * @return
	 */
	public static String inputStreamToString(InputStream is) {
		String result;
		// A null stream yields "". The stream passed in is closed here through its reader, so
		// callers must not reuse it.
		if (is == null) {
			result = "";
		} else {
			StringBuffer content = new StringBuffer("");
			InputStreamReader rawReader = new InputStreamReader(is);
			BufferedReader contentReader = new BufferedReader(rawReader);
			try {
				String line = null;
				while ( (line = contentReader.readLine()) != null)
				{
					content.append(line);
					content.append("\n");
				}
			} catch (IOException e) {
				e.printStackTrace();
			} 
			
			closeQuietly(rawReader);
			closeQuietly(contentReader);
			result = content.toString();
		}
		return result;
	}

	/**
	 * 지정된 자원을 로컬로 다운로드한다. 다운로드되는 자원은 기본적으로 어플리케이션 캐시
	 * 디렉터리 하의 지정된 패스에 위치하게 된다.
	 * @param resourceType
	 * @param resourceName
	 * @param resourceInfo
	 */
	public static int download(ResourceConstants resourceType, String resourceName,
			TemplatePreviewModel resourceInfo) {
		return download(resourceType, resourceName, resourceInfo, null);
	}
	
	/**
	 * 지정된 자원을 로컬로 다운로드한다. 다운로드되는 자원은 기본적으로 어플리케이션 캐시
	 * 디렉터리 하의 지정된 패스에 위치하게 된다.
	 * <p>핸들러가 지정되면 시작(1024), 수신 바이트 수(1025), 완료 결과(1026) 메시지를 전송한다.</p>
	 * @param resourceType
	 * @param resourceName
	 * @param resourceInfo
	 * @param handler
	 * @return 다운로드 결과. 구체적으로 아래의 하나일 수 있다.
	 * <ul>
	 * 	<li>2048: 갱신 불필요 혹은 다운로드 성공</li>
	 * 	<li>2049: 응답 없음 혹은 예상치 못한 응답</li>
	 * 	<li>2050: 수신 스트림 읽기 실패 혹은 빈 응답</li>
	 * 	<li>2051: 파일 쓰기 실패</li>
	 * </ul>
	 */
	public static int download(ResourceConstants resourceType, String resourceName,
			TemplatePreviewModel resourceInfo, Handler handler) {
		// 다운로드 시작 신호
		if (handler != null) {
			sendSignal(handler, CardPackageDownloadStatusManager.RESOURCE_DOWNLOAD_INITIATED, null);
		}
		ResourceRequestWrapper requestWrapper =
				new ResourceRequestWrapper(resourceType, resourceName, resourceInfo);
		HttpResponse response = requestWrapper.request();
		int result;
		if (response == null) {
			// 서버 접속 예외
			requestWrapper.close();
			// sendSignal ignores a null handler, so the early exits need no null check of their
			// own.
			sendSignal(handler, CardPackageDownloadStatusManager.RESOURCE_DOWNLOAD_FINISHED,
					CardPackageDownloadStatusManager.DOWNLOAD_ERROR_UNEXPECED_ERROR);
			return CardPackageDownloadStatusManager.DOWNLOAD_ERROR_UNEXPECED_ERROR;
		}

		int statusCode = response.getStatusLine().getStatusCode();

		// A 304 leaves every file untouched and still counts as success (DOWNLOAD_OK).
		if (HttpStatus.SC_NOT_MODIFIED == statusCode) {
			Logger.d("Do nothing for resource " + resourceType.getPath() 
					+ resourceName + ", since local resource is up to date");
			result = CardPackageDownloadStatusManager.DOWNLOAD_OK;
		} else if (HttpStatus.SC_OK == statusCode) {
			// 요청 리소스 읽기 및 디스크 쓰기
			// make the desired cache directory before download		
			File cacheDir = new File(
					CardApplication.getInstance().getExternalCacheDir(),
					resourceType.getPath());
			// The return value is ignored. If the directory cannot be made, opening the ".new"
			// file fails and the result is DOWNLOAD_ERROR_INSUFFICIENT_DISC_SPACE.
			cacheDir.mkdirs();

			long totalBytes = 0;
			InputStream is = null;
			try {
				is=response.getEntity().getContent();
			} catch (IOException e) {
				// 스트림 접근 예외
				e.printStackTrace();
				requestWrapper.close();
				sendSignal(handler, CardPackageDownloadStatusManager.RESOURCE_DOWNLOAD_FINISHED,
						CardPackageDownloadStatusManager.DOWNLOAD_ERROR_BAD_NET_STATE);
				return CardPackageDownloadStatusManager.DOWNLOAD_ERROR_BAD_NET_STATE;
			}
			
			if (is != null) {
				// The body goes to "<name>.new" and is moved over the real name only after the
				// loop ends. A failed or empty transfer therefore never replaces a file already in
				// the cache. Those paths leave the ".new" file behind.
				File downloadedFile = new File(cacheDir, resourceName + ".new");
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(downloadedFile);
				} catch (FileNotFoundException e) {
					// 디스크 쓰기 예외
					e.printStackTrace();
					closeQuietly(is);
					requestWrapper.close();
					sendSignal(handler, CardPackageDownloadStatusManager.RESOURCE_DOWNLOAD_FINISHED,
							CardPackageDownloadStatusManager.DOWNLOAD_ERROR_INSUFFICIENT_DISC_SPACE);
					return CardPackageDownloadStatusManager.DOWNLOAD_ERROR_INSUFFICIENT_DISC_SPACE;
				}
				BufferedOutputStream bos = new BufferedOutputStream(fos);
				byte[] buf = new byte[DEFAULT_FILE_DOWNLOAD_BUFFER_SIZE];
				int bytesRead;
				while (true) {
					try {
						bytesRead = is.read(buf);
					} catch (IOException e) {
						// 스트림 읽기 예외
						e.printStackTrace();
						closeQuietly(is);
						closeQuietly(fos);
						requestWrapper.close();
						sendSignal(handler, CardPackageDownloadStatusManager.RESOURCE_DOWNLOAD_FINISHED,
								CardPackageDownloadStatusManager.DOWNLOAD_ERROR_BAD_NET_STATE);
						return CardPackageDownloadStatusManager.DOWNLOAD_ERROR_BAD_NET_STATE;
					}
					if (-1 == bytesRead) {
						break;
					}
					
					// 지속적으로 핸들러에 수신 바이트 수 전송
					totalBytes += bytesRead;
					// The progress extra is the running total as a Long, not the chunk size. For
					// example, chunks of 8192 and 100 bytes send 8192, then 8292.
					sendSignal(handler, CardPackageDownloadStatusManager.RESOURCE_DOWNLOAD_PROGRESS, totalBytes);
					
					try {
						bos.write(buf, 0, bytesRead);
						// Flushing every chunk matters because the length check below runs before
						// the streams are closed. Bytes still held in the buffer would be missing
						// from the measured size.
						bos.flush();
					} catch (IOException e) {
						// 디스크 쓰기 예외
						e.printStackTrace();
						closeQuietly(is);
						closeQuietly(fos);
						requestWrapper.close();
						sendSignal(handler, CardPackageDownloadStatusManager.RESOURCE_DOWNLOAD_FINISHED,
								CardPackageDownloadStatusManager.DOWNLOAD_ERROR_INSUFFICIENT_DISC_SPACE);
						return CardPackageDownloadStatusManager.DOWNLOAD_ERROR_INSUFFICIENT_DISC_SPACE;
					}
				}
				
				// Success is judged by the file's size on disk, not by totalBytes. An empty body
				// keeps the old file and yields DOWNLOAD_ERROR_BAD_NET_STATE.
				if (downloadedFile.length() > 0) {
					Logger.d(totalBytes + " bytes written to " + downloadedFile.getAbsolutePath());
					File newFile = new File(cacheDir, resourceName);
					// The old file is deleted first, so the rename does not depend on whether
					// renameTo may overwrite an existing target.
					newFile.delete();
					downloadedFile.renameTo(newFile);
					
					// One more progress signal with the final total comes before the finished one.
					sendSignal(handler, CardPackageDownloadStatusManager.RESOURCE_DOWNLOAD_PROGRESS, totalBytes);
					
					result = CardPackageDownloadStatusManager.DOWNLOAD_OK;
				} else {
					sendSignal(handler, CardPackageDownloadStatusManager.RESOURCE_DOWNLOAD_PROGRESS, totalBytes);
					result = CardPackageDownloadStatusManager.DOWNLOAD_ERROR_BAD_NET_STATE;
				}
				
				closeQuietly(is);
				closeQuietly(fos);
				closeQuietly(bos);
			} else {
				// 스트림 접근 예외
				result = CardPackageDownloadStatusManager.DOWNLOAD_ERROR_BAD_NET_STATE;
			}
		} else {
			Logger.e("Unexpected response from server!!"
					+ " Do nothing for resource " + resourceType.getPath() + resourceName + "!!");
			result = CardPackageDownloadStatusManager.DOWNLOAD_ERROR_UNEXPECED_ERROR;
		}
		
		requestWrapper.close();
		if (handler != null) {
			sendSignal(handler, CardPackageDownloadStatusManager.RESOURCE_DOWNLOAD_FINISHED, result);
		}
		return result;
	}
	
	/**
	 * 핸들러로 메시지를 보낸다
	 * @param handler 메시지를 수신할 핸들러
	 * @param what 메시지 종류
	 * @param extra 메시지 extra
	 */
	private static void sendSignal(Handler handler, int what, Object extra) {
		if (handler != null) {
			Message.obtain(handler, what, extra).sendToTarget();
		}
	}
	
	/**
	 * 지정된 요청의 ETag를 반환한다.
	 * <p>요청과 ETag간의 대응 관계는 어플리케이션 내부의 SharedPreference에 의해 기록/관리되며,
	 * 이 값을 조회하여 최종 적용 ETag를 결정한다.</p>
	 * <p>요청에서 ETag를 반환하도록 설정된 요청일 때만 ETag가 지정된다. 그렇지 않을 경우
	 * 빈 스트링이 지정된다.</p>
	 * @param request
	 * @return
	 */
	public static String getEtagOfRequest(AbstractUrlRequest request) {
		// The ETag is keyed by request path. The result is "" when the request needs no ETag or
		// none has been stored.
		String etag = "";
		if (request.isRequireEtag()) {
			SharedPreferences etagCache =
					CardApplication.getInstance().getSharedPreferences(
							SHARED_PREFERENCENAME_ETAG_CACHE, Context.MODE_PRIVATE);
			etag = etagCache.getString(request.getRequestPath(), "");
		}
		return etag;
	}
	
	/**
	 * 응답의 ETag 헤더값을 반환한다.
	 * <p>ETag가 발견되지 않을 경우 빈 스트링을 반환한다.</p>
	 * @param response
	 * @return
	 */
	public static String getEtagOfResponse(HttpResponse response) {
		// Absent headers read as "", so the result is empty rather than null when no spelling is
		// present.
		String etag = getNullSafeHeader(response, "ETag").getValue();
		if (etag == null || "".equals(etag)) {
			etag = getNullSafeHeader(response, "etag").getValue();
		}
		if (etag == null || "".equals(etag)) {
			etag = getNullSafeHeader(response, "ETAG").getValue();
		}
		
		return etag;
	}

	/**
	 * 지정된 응답에서 헤더를 반환하는데, 만약 헤더가 존재하지 않으면 빈 값의 BasicHeader 객체를 반환한다.
	 * @param response
	 * @param headerName
	 * @return
	 */
	private static Header getNullSafeHeader(HttpResponse response, String headerName) {
		Header cleanHeader;
		Header rawHeader = response.getFirstHeader(headerName);
		// An empty-valued BasicHeader replaces a missing header, so callers can call getValue()
		// without a null check.
		if (rawHeader == null) {
			cleanHeader = new BasicHeader(headerName, "");
		} else {
			cleanHeader = rawHeader;
		}
		return cleanHeader;
	}
	
	/**
	 * 지정된 ZIP 형태의 로컬 카드 패키지 파일을 압축 해제로 로드한다. 캐시에 있으면 캐시를,
	 * 없으면 asset을 사용하며, 읽을 수 없으면 빈 TemplateContext를 반환한다.
	 * @param category
	 * @param itemKey
	 * @return
	 */
	public static TemplateContext unzipCardPackage(String category, String itemKey) {
		// Lookup order is the unzipped directory (only when resource.unzipped is "true"), then the
		// cached ZIP, then the ZIP in assets. A null from the unzipped loaders falls through to
		// the ZIP lookup, so this never returns null. A missing asset gives an empty
		// TemplateContext.
		TemplateContext templateContext = null;
		boolean loadAsUnzipped = Boolean.parseBoolean(ResourceUtils
				.getAppConfigProperty(RESOURCE_AS_UNZIPPED));
		if (loadAsUnzipped) {
			Logger.i("Loading unzipped card package: resource.unzipped=true in configuration");
			templateContext = loadUnzippedCardPackage(category, itemKey);
		}
		
		if (templateContext == null) {
			String fileName = new StringBuilder()
					.append(itemKey)
					.append(".zip")
					.toString();
			String filePath = new StringBuilder()
					.append(ResourceConstants.RESOURCE_PATH_CARD.getPath())
					.append(fileName).toString();
			File cacheResource = new File(CardApplication.getInstance().getExternalCacheDir(), filePath);
			if (cacheResource.exists()) {
				Logger.d("Using cache for " + filePath);
				templateContext = readZipFile(cacheResource);
			} else {
				Logger.d("Using asset for " + filePath);
				try {
					templateContext = 
							readZippedInputStream(CardApplication.getInstance().getAssets().open(filePath));
				} catch (IOException e) {
					Logger.e("Fatal error while reading card resource in asset, unrecoverable");
					// No resource available, something awful has occurred!
					templateContext = new TemplateContext();
				}
			}
		}
		return templateContext;
	}
	
	public static final String RESOURCE_AS_UNZIPPED = "resource.unzipped";

	private static TemplateContext loadUnzippedCardPackage(String category, String itemKey) {
		String dirName = itemKey;
		String dirPath = new StringBuilder()
		.append(ResourceConstants.RESOURCE_PATH_CARD.getPath())
		.append(dirName).toString();
		
		TemplateContext context;
		
		// When resource.onlyFromAsset is "true", the external cache directory is never consulted.
		boolean onlyFromAsset = Boolean.parseBoolean(ResourceUtils
				.getAppConfigProperty(RESOURCE_FROM_ASSET_ONLY));
		
		if (onlyFromAsset) {
			context = loadUnzippedCardPackageInAsset(dirPath);
		} else {
			File dir = new File(CardApplication.getInstance().getExternalCacheDir(), dirPath);
			if (dir.exists()) {
				Logger.i("Unzipped DIR exists in external storage");
				context = loadUnzippedCardPackageInExternal(dir);
			} else {
				context = loadUnzippedCardPackageInAsset(dirPath);
			}
		}
		
		return context;
	}
	
	private static TemplateContext loadUnzippedCardPackageInExternal(File dir) {
		IOException exception;
		try {
			TemplateContext context = new TemplateContext();
			String[] fileList = dir.list();
			InputStream is;
			for (String fileName : fileList) {
				is = new FileInputStream(dir.getAbsolutePath() + "/" + fileName);
				// Names are compared exactly here, with no lowercasing. Files that are neither the
				// manifest nor an image are skipped.
				if (TEMPLATE_MANIFEST_JSON.equals(fileName)) {
					context.setTemplateJSON(ResourceUtils.inputStreamToString(is));
				} else if (isImageFile(fileName)) {
					context.addBitmap(fileName, BitmapFactory.decodeStream(is));
				}
				
				closeQuietly(is);
			}
			
			return context;
		} catch (IOException e) {
			// Any read failure discards the partly filled context and returns null, so the caller
			// falls back to the ZIP package.
			exception = e;
		}
		
		exception.printStackTrace();
		return null;
	}
	
	private static TemplateContext loadUnzippedCardPackageInAsset(String dirPath) {
		String[] fileList;
		try {
			fileList = CardApplication.getInstance().getAssets().list(dirPath);
			// An empty listing is treated as a missing directory, so a directory with no files
			// also falls through to the ZIP lookup.
			if (fileList.length == 0) {
				throw new IOException("Not found in asset: " + dirPath);
			} else {
				Logger.i("Unzipped DIR exists in asset");
			}
		} catch (IOException e) {
			Logger.e("Target unzipped DIR " + dirPath
					+ " is neither exist in external cache nor in asset!!");
			e.printStackTrace();
			return null;
		}
		
		TemplateContext context;
		try {
			context = new TemplateContext();
			InputStream is;
			for (String file : fileList) {
	    		is = CardApplication.getInstance().getAssets().open(dirPath + "/" + file);
				if (TEMPLATE_MANIFEST_JSON.equals(file)) {
					context.setTemplateJSON(inputStreamToString(is));
				} else if (isImageFile(file)) {
					context.addBitmap(file, BitmapFactory.decodeStream(is));
				}
	    		
				closeQuietly(is);
			}
		} catch (IOException e) {
			e.printStackTrace();
			context = null;
		}

		return context;
	}
	
	public static int getCachedPreviewImageVersion(TemplatePreviewModel model) {
		return getCachedResourceVersion(SHARED_PREFERENCENAME_PREVIEW_VERSION_CACHE, Context.MODE_PRIVATE, model);
	}
	
	public static void setCachedPreviewImageVersion(TemplatePreviewModel model) {
		setCachedResourceVersion(SHARED_PREFERENCENAME_PREVIEW_VERSION_CACHE, Context.MODE_PRIVATE, model);
	}
	
	public static int getCachedCardPackageVersion(TemplatePreviewModel model) {
		return getCachedResourceVersion(SHARED_PREFERENCENAME_CARDPKG_VERSION_CACHE, Context.MODE_PRIVATE, model);
	}
	
	public static void setCachedCardPackageVersion(TemplatePreviewModel model) {
		setCachedResourceVersion(SHARED_PREFERENCENAME_CARDPKG_VERSION_CACHE, Context.MODE_PRIVATE, model);
	}
	
	private static int getCachedResourceVersion(String cacheKey, int cacheParam, TemplatePreviewModel model) {
		SharedPreferences cache =
				CardApplication.getInstance().getSharedPreferences(cacheKey, cacheParam);
		String key = toCacheName(model);
		// Defaults to 0 when no version was stored for this model.
		return cache.getInt(key, 0);
	}
	
	private static void setCachedResourceVersion(
			String cacheKey, int cacheParam, TemplatePreviewModel model) {
		SharedPreferences cache =
				CardApplication.getInstance().getSharedPreferences(cacheKey, cacheParam);
		SharedPreferences.Editor editor = cache.edit();
		editor.putInt(toCacheName(model), model.getVersion());
		// commit() writes synchronously before returning.
		editor.commit();
	}
	
	private static final String SHARED_PREFERENCENAME_PREVIEW_VERSION_CACHE = "pvCache";
	private static final String SHARED_PREFERENCENAME_CARDPKG_VERSION_CACHE = "cpkgCache";
	private static final String SHARED_PREFERENCENAME_ETAG_CACHE = "etagCache";
	
	private static String toCacheName(TemplatePreviewModel model) {
		// The key is category, a dot, then id; category "x" and id "7" give "x.7". Preview and
		// package versions live in separate preference files, so the same key does not collide.
		return new StringBuilder()
				.append(model.getCategory())
				.append(".")
				.append(model.getId())
				.toString();
	}
	
	/**
	 * 하나의 파일과 대응되는 ZIP형식의 카드 패키지를 읽어낸다.
	 * @param in
	 * @return
	 */
	private static TemplateContext readZipFile(File in) {
		FileInputStream fis = null;
		TemplateContext templateContext;
		try {
			fis = new FileInputStream(in);
			templateContext = readZippedInputStream(fis);
		} catch (FileNotFoundException e) {
			// A missing file yields an empty context rather than null.
			templateContext = new TemplateContext();
		}
		
		closeQuietly(fis);
		return templateContext;
	}
	
	private static TemplateContext readZippedInputStream(InputStream in) {
		TemplateContext templateContext = new TemplateContext();
		ZipInputStream zipIs = null;
		ByteArrayOutputStream baos = null;
		try {
			zipIs = new ZipInputStream(in);
			ZipEntry ze;
			int bytesRead;

			while ((ze = zipIs.getNextEntry()) != null) {
				// Each entry is read fully into memory before it is decoded.
				baos = new ByteArrayOutputStream();
				
				byte[] buf = new byte[16384];
				while ((bytesRead = zipIs.read(buf)) != -1) {
					baos.write(buf, 0, bytesRead);
				}
				
				// Names are lowercased before use, so bitmap keys from a ZIP are lowercase and
				// keep any folder prefix, as in "img/a.png". The manifest must sit at the root.
				String itemName = ze.getName().toLowerCase();
				byte[] itemBytes = baos.toByteArray();
				if (TEMPLATE_MANIFEST_JSON.equals(itemName)) {
					templateContext.setTemplateJSON(new String(itemBytes));
				} else if (isImageFile(itemName)) {
					templateContext.addBitmap(itemName, 
							BitmapFactory.decodeByteArray(itemBytes, 0, itemBytes.length));
				}
			}
		} catch (IOException e) {
			// A read error stops at the failing entry. Entries already read stay in the returned
			// context.
			e.printStackTrace();
		}

		// Closing the ZipInputStream also closes the stream passed in.
		closeQuietly(zipIs);
		closeQuietly(baos);
		
		return templateContext;
	}
	
	/**
	 * The extension test is a case-sensitive substring match anywhere in the name. So "a.png.bak"
	 * counts as an image, while "A.PNG" does not. ZIP names are lowercased before this call;
	 * directory and asset names are not.
	 */
	private static boolean isImageFile(String fileName) {
		boolean isImage = false;
		for (String extension : IMAGE_FILE_EXTENSIONS) {
			if (fileName.indexOf(extension) > -1) {
				isImage = true;
				break;
			}
		}
		
		return isImage;
	}
	
	/**
	 * 리소스를 닫으며 발생하는 IOException을 출력만 하고 무시한다.
	 * @param closeable closeable 객체
	 */
	public static void closeQuietly(Closeable closeable) {
		// Null is ignored.
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
