package com.zalrelix.datadump.service;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.zalrelix.datadump.vo.FileManageVo;

public interface FileManagerService {
    Page<FileManageVo> getDocFileList(Integer page, Integer limit, String fileName, Integer fileSourceType,Integer status);

    /**
     * Takes the same paging and filter parameters as getDocFileList.
     */
    Page<FileManageVo> getAttachmentFileList(Integer page, Integer limit, String fileName, Integer fileSourceType,Integer status);

    /**
     * Returns Object, so callers must cast the result.
     */
    Object dumpImg(String sql);

    Object uploadImg(String param);

}
