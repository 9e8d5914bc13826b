/*
 * Handles a multipart upload. It reads limits and running totals from request parameters and caps
 * them with server-side maximums. It then checks the file count and total byte size, and stores
 * each named file under a dated folder with a random name through FileService. The JSON view
 * receives the saved file metadata with 200, or a message with 400 on a failed check, or 500 on an
 * exception. Every check runs before the first save, so a rejected request stores nothing.
 */
package kr.go.dorbenia.fileuploader;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kr.go.dorbenia.fileservice.FileService;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

/**
 * 입력 파라메터
 *  maxFileSize: long
 *  maxFileCount: int,
 *  currentFileSize: long,
 *  currentFileCount: int,
 *  targetFolderName: string =>  예) editor
 *  files: [File]
 */

public class FileUploadController implements Controller {

	private static final Logger LOGGER = LoggerFactory.getLogger(FileUploadController.class);

	// 서버가 허용하는 최대값: 요청이 보낸 제한은 이보다 클 수 없다.
	private static final long MAX_FILE_SIZE = 10 * 1024 * 1024;
	private static final int MAX_FILE_COUNT = 10;
	
	private FileService fileService;
	
	public FileUploadController(FileService fileService) {
		this.fileService = fileService;
	}
	
	@Override
	public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String targetFolderName = request.getParameter("targetFolderName");
		// A requested limit above the server cap is lowered to the cap, so asking for 50 MB still
		// yields 10485760 bytes.
		long maxFileSize = Math.min(Long.parseLong(request.getParameter("maxFileSize")), MAX_FILE_SIZE);
		int maxFileCount = Math.min(Integer.parseInt(request.getParameter("maxFileCount")), MAX_FILE_COUNT);
		// Negative running totals are treated as zero.
		long currentFileSize = Math.max(Long.parseLong(request.getParameter("currentFileSize")), 0);
		int currentFileCount = Math.max(Integer.parseInt(request.getParameter("currentFileCount")), 0);
		// The parsing above and this cast run outside the try block, so a missing or non-numeric
		// parameter or a non-multipart request throws to the caller instead of producing the 500
		// response.
		List<MultipartFile> files = ((MultipartHttpServletRequest) request).getFiles("files");

		ModelAndView model = new ModelAndView("jsonView");
		try {
			
			if (files == null || files.size() == 0) {
				model.setStatus(HttpStatus.OK);
				return model;
			}
			
			// 파일 수량을 넘어 설때
			if (currentFileCount >= maxFileCount) {
				model.setStatus(HttpStatus.BAD_REQUEST);
				model.addObject("message", String.format("파일 수량이 너무 많습니다. %d개 이상 업로드 할 수 없습니다.", maxFileCount));
				return model;
			}
			// 첨부한 파일이 제한개수 넘어설때
			if (files.size() + currentFileCount > maxFileCount) {
				model.setStatus(HttpStatus.BAD_REQUEST);
				model.addObject("message", String.format("파일 수량이 너무 많습니다. %d개 이상 업로드 할 수 없습니다.", maxFileCount));
				return model;
			}

			// 크기 검사
			if (currentFileSize >= maxFileSize) {
				model.setStatus(HttpStatus.BAD_REQUEST);
				model.addObject("message", String.format("파일이 너무 큽니다. %d 이상 업로드 할 수 없습니다.", maxFileSize));
				return model;
			}

			// Every part is summed here, including those with an empty original name that the save
			// loop later skips.
			long presentFileSize = 0;
			for (MultipartFile file : files) {
				presentFileSize += file.getSize();
			}

			if (currentFileSize + presentFileSize > maxFileSize) {
				model.setStatus(HttpStatus.BAD_REQUEST);
				model.addObject("message", String.format("파일이 너무 큽니다. %d 이상 업로드 할 수 없습니다.", maxFileSize));
				return model;
			}

			// 여기까지 진행되었다면 모든 파일의 유효성을 통과 했다는 뜻이다. 파일을 처리하면 된다.
			// 1. 오늘 날짜의 경로를 만들어서 파일들을 실제 서버 파일시스템으로 업로드 한다.
			if (StringUtils.isEmpty(targetFolderName))
				targetFolderName = "files";
			// /로 마침 표시 되었다면 /를 제거 해 주어야 한다.
			if (StringUtils.endsWith(targetFolderName, "/"))
				targetFolderName = StringUtils.chop(targetFolderName);

			LocalDate now = LocalDate.now();

			int year = now.getYear();
			int month = now.getMonthValue();
			int day = now.getDayOfMonth();

			// Month and day are not zero-padded, so month 3 becomes the segment "3", giving a path
			// such as "editor/<year>/3/<day>/".
			String savedFolderPath = String.format("%s/%d/%d/%d/", targetFolderName, year, month, day);

			List<SavedFileInfo> savedFileList = new ArrayList<>();
			for (MultipartFile file : files) {
				// 해당 file이 없을 경우 파일 세션 생성 및 저장을 하지 않는다.
				if (file.getOriginalFilename().isEmpty()) {
					continue;
				}
				
				String fileName = file.getOriginalFilename();
				String contentType = file.getContentType();
				String extension = FilenameUtils.getExtension(fileName);
				long fileSize = file.getSize();
				// Only the extension of the client's name is kept, and a name without one ends in
				// a bare dot.
				String savedFileName = String.format("%s.%s", UUID.randomUUID().toString(), extension);

				// If a save throws partway through, files already written stay on disk and the
				// error response carries no file list.
				fileService.saveAsFile(savedFolderPath + savedFileName, file);
				savedFileList.add(new SavedFileInfo(fileName, contentType, fileSize, savedFolderPath, savedFileName));
			}
			model.setStatus(HttpStatus.OK);
			model.addObject("files", savedFileList);
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(), ex);
			model.setStatus(HttpStatus.INTERNAL_SERVER_ERROR);
			model.addObject("message", ex.getMessage());
		}
		return model;
	}
}
