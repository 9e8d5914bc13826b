package kr.go.dorbenia.fileuploader;

/**
 * 저장된 파일 정보 (JSON 응답의 files 항목)
 */
public record SavedFileInfo(String fileName, String contentType, long fileSize, String savedFolderPath, String savedFileName) {
}
