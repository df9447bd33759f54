/*
 * Declares paged document and attachment listings filtered by dump flag, upload flag and name,
 * plus two image calls that each take a token.
 */
package com.zalrelix.datadump.service;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.zalrelix.datadump.vo.FileManageVo;

public interface FileManagerService {
    Page<FileManageVo> getDocFileList(Integer isDump, Integer isUpload, String name, Integer page, Integer pageSize);

    Page<FileManageVo> getAttachmentFileList(Integer isDump, Integer isUpload, String name, Integer page, Integer pageSize);

    Object dumpImg(String token);

    Object uploadImg(String token);

}
