/*
 * Message option: check tells whether the message is sent, content holds its text; check defaults
 * to false.
 */
package kd.bos.nocode.ext.metadata.wf.info;

/**
 * 消息设置：是否发送及内容
 */
public class MsgItem {

    private boolean check;
    private String content;

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
