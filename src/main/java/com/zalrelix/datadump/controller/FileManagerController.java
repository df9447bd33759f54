/*
 * Lists document and attachment files in pages and starts image dump or upload runs. Each is
 * delegated to FileManagerService, and the output is wrapped in Result.success. Both list
 * endpoints take the same filters: the isDump and isUpload flags, an optional name, and the page
 * number and size.
 */
package com.zalrelix.datadump.controller;

import com.zalrelix.datadump.global.Result;
import com.zalrelix.datadump.service.FileManagerService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Api(value = "fileManager", tags = "文件管理")
@RequestMapping("/fileManager")
public class FileManagerController {

    @Autowired
    private FileManagerService fileManagerService;

    /**
     * Every parameter except Name is required, so Spring rejects a request that lacks any of them
     * before the service runs. Note the capital N, and that current and size reach the service as
     * page and pageSize.
     */
    @GetMapping("/documentPage")
    @ApiOperation("document page")
    public Result documentPage(
            @RequestParam("isDump") Integer isDump,
            @RequestParam("isUpload") Integer isUpload,
            @RequestParam(value = "Name",required = false) String name,
            @RequestParam("current") Integer page,
            @RequestParam("size") Integer pageSize) {
        return Result.success(fileManagerService.getDocFileList(isDump, isUpload, name, page, pageSize));
    }

    @GetMapping("/attachmentPage")
    @ApiOperation("attachment page")
    public Result attachmentPage(
            @RequestParam("isDump") Integer isDump,
            @RequestParam("isUpload") Integer isUpload,
            @RequestParam(value = "Name",required = false) String name,
            @RequestParam("current") Integer page,
            @RequestParam("size") Integer pageSize) {
        return Result.success(fileManagerService.getAttachmentFileList(isDump, isUpload, name, page, pageSize));
    }

    @GetMapping("/dumpImg")
    public Result dumpImg(@RequestParam("token") String token){
        // The token is forwarded unchanged; this endpoint and uploadImg carry no ApiOperation
        // text.
        return Result.success(fileManagerService.dumpImg(token));

    }

    @GetMapping("/uploadImg")
    public Result uploadImg(@RequestParam("token") String token){
        return Result.success(fileManagerService.uploadImg(token));

    }

}
