package com.lc.ibps.cloud.filter;

import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.EnvUtil;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.servlet.ServletRequestContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 文件上传大小过滤器
 */
public class FileUploadFilter implements Filter {

    private static final Logger logger = LoggerFactory.getLogger(FileUploadFilter.class);

    private String FILE_MAX_UPLOAD_SIZE = "file.maxUploadSize";

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        logger.debug("fileUploadFilter initial.");
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest httpServletRequest = (HttpServletRequest)request;
        if(httpServletRequest!= null && ServletFileUpload.isMultipartContent(httpServletRequest) ){
            // No fallback is supplied here, so file.maxUploadSize must be configured in bytes; the
            // message divides it by 1024 twice to show whole megabytes.
            Long maxSize = EnvUtil.getProperty(FILE_MAX_UPLOAD_SIZE, Long.class);
            ServletRequestContext ctx = new ServletRequestContext(httpServletRequest);
            // The declared Content-Length of the whole multipart request is compared, not the size
            // of each file, so form fields count against the limit too; an undeclared length (-1,
            // chunked or over 2GB) is refused as it cannot be checked.
            long requestSize = ctx.getContentLength();
            if(requestSize < 0 || requestSize > maxSize){
                // The request is stopped before it reaches the chain; the error reports the limit,
                // e.g. 10485760 bytes shows as 10MB.
                throw new BaseException("文件过大，最大文件为：" + maxSize/1024/1024 + "MB");
            }
        }
        chain.doFilter(request, response);
    }

    @Override
    public void destroy() {

    }
}
