/*
 * Sends one email, or a series of emails, through an SMTP server from command-line arguments, and
 * can attach a file cut into size-limited pieces. main parses the positional arguments, separates
 * an optional login, password and port from the server argument, checks the split patterns, and
 * loads Text from a file when that path exists. It then calls Send. Send cuts the attachment into
 * chunk files under a per-run temp folder through SplitFile, and sends one message per chunk, with
 * subject, text and chunk names built by AddSplitData. Send deletes the chunk files at the end.
 * ConcatenateFiles joins the files of a folder back into one file, ordering them with SortKey.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Sends a mail with or without attachment
 */
public class SendMail {
  // Constants
  public static final int SMTP_DEFAULT_PORT = 25;
  /**
   * Subfolder of java.io.tmpdir. Send adds a millisecond timestamp folder beneath it, so each call
   * writes its chunks to its own folder.
   */
  private static final String TEMP_FOLDER = "SendMail";
  /**
   * Both sizes are in MB. main converts the default to bytes, and Send rejects any chunk size
   * above the limit once it is in bytes.
   */
  private static final int MAX_FILE_SIZE_DEFAULT = 10; // in MB
  private static final int MAX_FILE_SIZE_LIMIT = 20; // in MB

  // Patterns update options
  private static final String PATTERN_NO_MODIFICATION = "0"; // Always use Default value
  /**
   * The first character of a SplitSubject, SplitText or SplitFileName argument picks when
   * AddSplitData rewrites the value. The rest, after an optional colon, is the pattern. A bare "2"
   * has no pattern, so the default value is kept.
   */
  private static final String PATTERN_MODIFICATION_SPLIT_ONLY = "1"; // Default when file is not split
  private static final String PATTERN_MODIFICATION_ALWAYS = "2"; // Default value kept when pattern is only "2"
  
  // Patterns default
  private static final String SPLIT_SUBJECT_DEFAULT = "1:%s %j/%n";
  /**
   * The "1:" prefix makes each default apply only when there is more than one mail. For example,
   * subject "Hi" with 3 parts gives "Hi 2/3" on the second mail. The two characters backslash and
   * n in the text default become a newline in AddSplitData.
   */
  private static final String SPLIT_TEXT_DEFAULT = "1:%t\\nPart %j/%n";
  /**
   * For "data.zip" in 3 chunks, the first chunk is named "data.zip_1_3". A file with no extension
   * gives "data._1_3", because %e is empty but the dot stays.
   */
  private static final String SPLIT_FILENAME_DEFAULT = "1:%f.%e_%j_%n";
  
  // Outputs
  private static final String TXT_SEND_MAIL_FAILED = "SendMail Failed: ";
  /**
   * Status and warning texts printed to standard output. Each warning is printed as the warning,
   * then TXT_USE_BEGIN, then the default pattern put in its place, then TXT_BEGIN_END.
   */
  private static final String TXT_SEND_MAIL_SUCCEEDED = "SendMail succeeded";
  private static final String TXT_MAX_FILE_SIZE_MB_MUST_BE_GREATER_THE_0_AND_LESS_THAN = "MaxFileSize (MB) must be greater the 0 and less than ";
  private static final String TXT_CANNOT_SEND = "cannot send ";
  private static final String TXT_SEND_MAIL = "SendMail: ";
  private static final String TXT_PART = " - part ";
  private static final String TXT_SENT = " sent";
  private static final String TXT_UNRECOGNIZED_SMTP_PORT = "Warning: Unrecognized smtp port: ";
  private static final String TXT_USE_DEFAULT_PORT_BEGIN = " (Use default port ";
  private static final String TXT_USING_DEFAULT_PORT_END = ").";
  private static final String TXT_INCORRECT_PATTERN_SPLIT_SUBJECT = "Warning: Incorrect pattern for SplitSubject";
  private static final String TXT_INCORRECT_PATTERN_SPLIT_TEXT = "Warning: Incorrect pattern for SplitText";
  private static final String TXT_INCORRECT_PATTERN_SPLIT_FILE_NAME = "Warning: Incorrect pattern for SplitFileName";
  private static final String TXT_SPLIT_FILE_NAME_MUST_USE_I_OR_J = "Warning: SplitFileName must use %i or %j in its definition";
  private static final String TXT_SPLIT_FILE_NAME_MUST_NOT_USE_S_OR_T = "Warning: SplitFileName must not use %s or %t in its definition";
  private static final String TXT_SPLIT_FILE_NAME_MUST_NOT_USE_N = "Warning: SplitFileName must not use \\n in its definition";
  private static final String TXT_SPLIT_SUBJECT_MUST_NOT_USE_N = "Warning: SplitSubject must not use \\n in its definition";
  private static final String TXT_USE_BEGIN = " (Use \"";
  private static final String TXT_BEGIN_END = "\").";

  /**
   * Both flags come from the os.name property. Cygwin counts as Windows, so GetFileName and
   * ConcatenateFiles also treat '/' as a separator there. Cygwin also drops the java launcher
   * prefix from the usage line.
   */
  private static boolean IsCygwin = System.getProperty("os.name").toLowerCase().indexOf("cygwin") >= 0;
  private static boolean IsWindows = System.getProperty("os.name").toLowerCase().indexOf("windows") >= 0 || (IsCygwin == true);  

  /**
   * Set to the current time at the start of each Send call.
   */
  protected Date mDate;
  
  /**
   * With fewer than five arguments, main prints the usage text and exits with status 1 without
   * sending anything.
   */
  public static void main(String[] args) {
    if (args.length < 5) {
      System.out.println("SendMail usage: " + (IsCygwin ? "" : "java -cp SendMail.jar ") + "SendMail From To \"Subject\" \"Text\" [login:pwd@]SmtpServer[:port] [\"File\" [MaxFileSize [\"SplitSubject\" [\"SplitText\" [\"SplitFileName\"]]]]]");
      System.out.println("\nSendMail parameters:");
      System.out.println(" - From: email address (sender)");
      System.out.println(" - To: email address (receiver)");
      System.out.println(" - Subject: subject of the mail");
      System.out.println(" - Text: content of the mail\n   Use \\n to start a new line (plain text only)\n   Start with <html> to send an html text instead of a plain text\n   If a file path is given, this file content (UTF-8) is used as Text");
      System.out.println(" - [login:pwd@]SmtpServer[:port]: smtp server (login pwd and port are optional)\n   If an Authentication is required by the server, provide the login and pwd\n   E.g.: MyLogin:MyPassword@smtp.server.com");
      System.out.println(" - File: attachment to send");
      System.out.println(" - MaxFileSize (MB): when the file size is greater than MaxFileSize, the file\n   will be split and sent in more than 1 time (default: " + String.valueOf(MAX_FILE_SIZE_DEFAULT) + "MB, max: " + String.valueOf(MAX_FILE_SIZE_LIMIT) + "MB)");
      System.out.println(" - SplitSubject: when there is an arrachment, Subject may contain split data");
      System.out.println(" - SplitText: when there is an arrachment, Text may contain split data");
      System.out.println(" - SplitFileName: when there is an arrachment, the file name may have split data");
      System.out.println("\nSplit data: following data apply to SplitSubject, SplitText and SplitFileName");
      System.out.println("when an attachment is sent (they are ignored when there is no attachment)");
      System.out.println("Format: \"[0|1|2]:Pattern\"");
      System.out.println(" - 0: no modification (in this case Pattern is ignored)");
      System.out.println(" - 1: modifications apply only when the attachment is split");
      System.out.println(" - 2: modifications always apply (attachment is sent in 1 or more times)");
      System.out.println("Pattern parameters:");
      System.out.println(" - %a: year");
      System.out.println(" - %b: month");
      System.out.println(" - %c: day");
      System.out.println(" - %d: file extension without its last letter and without dot");
      System.out.println(" - %e: file extension without dot");
      System.out.println(" - %f: file name without dot and without extension");
      System.out.println(" - %i: mail number (start at 0)");
      System.out.println(" - %j: mail number (start at 1)");
      System.out.println(" - %m: Number of mails - 1");
      System.out.println(" - %n: Number of mails");
      System.out.println(" - %s: Subject");
      System.out.println(" - %t: Text");
      System.out.println(" - %u: hours");
      System.out.println(" - %v: minutes");
      System.out.println(" - %w: seconds");
      System.out.println("Default patterns:");
      System.out.println(" - SplitSubject: \"" + SPLIT_SUBJECT_DEFAULT + "\"     (e.g.: My Subject 1/2)");
      System.out.println(" - SplitText: \""    + SPLIT_TEXT_DEFAULT + "\"  (e.g.: My Text Part 1/2)");
      System.out.println(" - SplitFileName: \"" + SPLIT_FILENAME_DEFAULT + "\" (e.g.: FileName.ext_1_2)");
      System.out.println("   SplitFileName must contains %i or %j and cannot use the '" + PATTERN_NO_MODIFICATION + ":' format");
      System.out.println("   SplitFileName cannot use %s or %t");
      System.out.println("\nSendMail examples:");
      System.out.println(" - Send a short email without attachment:");
      System.out.println("   SendMail me@s.com her@s.org \"Hi\" \"How are you?\\n...\" smtp.server.com");
      System.out.println(" - Send a short html email without attachment:");
      System.out.println("   SendMail me@s.com her@s.org \"Hi\" \"<html><H1>Hi</H1></html>\" smtp.server.com");
      System.out.println(" - Send an email without attachment (the text is defined in a file):");
      System.out.println("   SendMail me@s.com her@s.org \"Hi\" \"c:/email.txt\" smtp.server.com");
      System.out.println(" - Send a short email without attachment, the smtp server needs authentication:");
      System.out.println("   SendMail me@s.com her@s.org \"Hi\" \"How are you?\" Login:Pwd@server.com");
      System.out.println(" - Send a short email with attachment (if File>" + MAX_FILE_SIZE_DEFAULT + "MB (default): send n emails):");
      System.out.println("   SendMail me@s.com her@s.org \"Hi\" \"My zip\" smtp.server.com c:/File.zip");
      System.out.println(" - Send a short email with attachment (if File>5MB : send n emails):");
      System.out.println("   SendMail me@s.com her@s.org \"Hi\" \"My zip\" smtp.server.com c:/File.zip 5");
      System.out.println(" - Send a short email with attachment, split data are user defined:");
      System.out.println("   SendMail me@s.com her@s.org \"Hi\" \"My zip\" smtp.server.com c:/File.zip 5 \"2:%s (%j/%n)\" \"2:%t\\nMail ID: %j\" \"1:%i.%e\"");
      System.out.println("   This always adds the Mail ID in the subject and text, this also adds the mail number in the subject and the file is renamed [i].zip (i = 0,1,2,3,...) when it must be split");
      System.exit(1);
    }
    // No Default:
    String From = args[0];
    String To = args[1];
    String Subject = args[2];
    String Text = args[3];
    // May still hold "login:pwd@" in front and ":port" after. Both are split off below.
    String SmtpServer = args[4];
    // Default value:
    String FilePath = (args.length >= 6 ? args[5] : ""); // FilePath.length() == 0 means there is no attachment
    // The size is given in MB; a non-numeric value, or one too large for an int in bytes, throws
    // before anything is sent.
    int SplitSize = Math.toIntExact((1024L * 1024) * (args.length >= 7 ? Integer.parseInt(args[6]) : MAX_FILE_SIZE_DEFAULT));
    // These patterns are checked, and replaced by defaults when bad, only when an attachment path
    // was given.
    String SplitSubject = (args.length >= 8 ? args[7] : SPLIT_SUBJECT_DEFAULT);
    String SplitText = (args.length >= 9 ? args[8] : SPLIT_TEXT_DEFAULT);
    String SplitFileName = (args.length >= 10 ? args[9] : SPLIT_FILENAME_DEFAULT);

    // Optional values (split String args[]):
    int SmtpPort = SMTP_DEFAULT_PORT;
    String Login = null;
    String Password = null;

    int Index = SmtpServer.lastIndexOf("@"); // In case of Login/Password
    if ((Index > 0) && (Index < SmtpServer.length() - 1)) {
      Login = SmtpServer.substring(0, Index);
      SmtpServer = SmtpServer.substring(Index + 1);
      // The first colon splits login from password, so the password may contain colons. With no
      // colon, or a colon in first place, Password stays null and Send connects without
      // authentication.
      Index = Login.indexOf(":");
      if (Index > 0) {
        // A trailing colon gives an empty password. It is still non-null, so Send enables
        // authentication with it.
        if (Index < Login.length()) { Password = Login.substring(Index + 1); }
        Login = Login.substring(0, Index);
      }
    }

    // A non-numeric port prints a warning and falls back to 25. "smtp.a.com:" falls back silently,
    // because nothing follows the colon. The port text is cut from the server name in both cases.
    Index = SmtpServer.indexOf(":"); // In case of specific port
    if (Index > 0) {
      try { SmtpPort = Integer.parseInt(SmtpServer.substring(Index + 1)); }
      catch (Exception e) { 
        if (Index < SmtpServer.length() - 1) { 
          System.out.println(TXT_UNRECOGNIZED_SMTP_PORT + SmtpServer.substring(Index + 1) + TXT_USE_DEFAULT_PORT_BEGIN + SMTP_DEFAULT_PORT + TXT_USING_DEFAULT_PORT_END);
        }
        SmtpPort = SMTP_DEFAULT_PORT;
      }
      SmtpServer = SmtpServer.substring(0, Index);
    }
    
    // The checks run in this order, and each failure replaces the whole pattern with its default.
    // A later check therefore sees the default. SplitFileName accepts only the "1" and "2"
    // prefixes.
    if (FilePath.length() > 0) {
      if (!(SplitSubject.startsWith(PATTERN_NO_MODIFICATION) || SplitSubject.startsWith(PATTERN_MODIFICATION_SPLIT_ONLY) || SplitSubject.startsWith(PATTERN_MODIFICATION_ALWAYS))) { 
        System.out.println(TXT_INCORRECT_PATTERN_SPLIT_SUBJECT + TXT_USE_BEGIN + SPLIT_SUBJECT_DEFAULT + TXT_BEGIN_END);
        SplitSubject = SPLIT_SUBJECT_DEFAULT;
      }
      // The test looks for the two literal characters backslash and n, which AddSplitData would
      // turn into a line break inside the subject.
      if (SplitSubject.indexOf("\\n") >= 0) {         
        System.out.println(TXT_SPLIT_SUBJECT_MUST_NOT_USE_N + TXT_USE_BEGIN + SPLIT_SUBJECT_DEFAULT + TXT_BEGIN_END);
        SplitSubject = SPLIT_SUBJECT_DEFAULT;
      }
      if (!(SplitText.startsWith(PATTERN_NO_MODIFICATION) || SplitText.startsWith(PATTERN_MODIFICATION_SPLIT_ONLY) || SplitText.startsWith(PATTERN_MODIFICATION_ALWAYS))) { 
        System.out.println(TXT_INCORRECT_PATTERN_SPLIT_TEXT + TXT_USE_BEGIN + SPLIT_TEXT_DEFAULT + TXT_BEGIN_END);
        SplitText = SPLIT_TEXT_DEFAULT;
      }
      if (!(SplitFileName.startsWith(PATTERN_MODIFICATION_SPLIT_ONLY) || SplitFileName.startsWith(PATTERN_MODIFICATION_ALWAYS))) { 
        System.out.println(TXT_INCORRECT_PATTERN_SPLIT_FILE_NAME + TXT_USE_BEGIN + SPLIT_FILENAME_DEFAULT + TXT_BEGIN_END);
        SplitFileName = SPLIT_FILENAME_DEFAULT;
      }
      // %i or %j makes the name differ from chunk to chunk. All chunks are written into the same
      // temp folder.
      if ((SplitFileName.indexOf("%i") < 0) && (SplitFileName.indexOf("%j") < 0)) {         
        System.out.println(TXT_SPLIT_FILE_NAME_MUST_USE_I_OR_J + TXT_USE_BEGIN + SPLIT_FILENAME_DEFAULT + TXT_BEGIN_END);
        SplitFileName = SPLIT_FILENAME_DEFAULT;
      }
      // SplitFile passes an empty Subject and Text to AddSplitData, so %s and %t would expand to
      // nothing in chunk names.
      if ((SplitFileName.indexOf("%s") >= 0) || (SplitFileName.indexOf("%t") >= 0)) {         
        System.out.println(TXT_SPLIT_FILE_NAME_MUST_NOT_USE_S_OR_T + TXT_USE_BEGIN + SPLIT_FILENAME_DEFAULT + TXT_BEGIN_END);
        SplitFileName = SPLIT_FILENAME_DEFAULT;
      }
      if (SplitFileName.indexOf("\\n") >= 0) {         
        System.out.println(TXT_SPLIT_FILE_NAME_MUST_NOT_USE_N + TXT_USE_BEGIN + SPLIT_FILENAME_DEFAULT + TXT_BEGIN_END);
        SplitFileName = SPLIT_FILENAME_DEFAULT;
      }
    }

    // Text may be a file name or the Text to send
    boolean IsHtmlText = false;
    // Text is first tried as a file path. A non-empty readable file replaces it with its content
    // decoded as UTF-8, and the content is HTML when the path ends in .html or .htm. An empty or
    // unreadable file makes the path itself the mail text.
    byte[] TextFile = ReadByteFile(Text); // ReadByteFile returns null if the file not exists
    if ((TextFile != null) && (TextFile.length > 0)) {
      IsHtmlText = Text.toLowerCase().endsWith(".html") || Text.toLowerCase().endsWith(".htm");
      try { Text = new String(TextFile, "UTF-8"); } catch (Exception e) { }
    }
    else {
      // Only literal text gets the backslash-n conversion. Literal text starting with "<html>", in
      // any case, is sent as HTML unchanged.
      if (Text.toLowerCase().startsWith("<html>")) { IsHtmlText = true; } // for direct mail Text, users cannot send raw text starting by <html>
      else { Text = Text.replace("\\n", "\n"); }
    }
    
    // Send Mail
    String ErrorMessage = new SendMail().Send(From, To, Subject, Text, IsHtmlText, SmtpServer, SmtpPort, Login, Password, FilePath, SplitSize, SplitSubject, SplitText, SplitFileName);
    // An empty message means every mail was sent. Any failure prints the reason and exits with
    // status 1.
    if (ErrorMessage.length() > 0) { System.out.println(TXT_SEND_MAIL_FAILED + ErrorMessage); System.exit(1); }
    else { System.out.println(TXT_SEND_MAIL_SUCCEEDED); }
  }
  
  /**
   * Returns "" on success or the first error message. Sending stops at the first failure, and
   * mails already sent stay sent. FilePath "" means no attachment, and SplitSize is in bytes.
   */
  public String Send(String From, String To, String Subject, String Text, boolean IsHtmlText, String SmtpServer, int SmtpPort, String Login, String Password, String FilePath, int SplitSize, String SplitSubject, String SplitText, String SplitFileName) {
    String ErrorMessage = "";
    
    mDate = new Date();
    
    // Check MaxFileSize
    if ((FilePath.length() > 0) && ((SplitSize <= 0) || (SplitSize > MAX_FILE_SIZE_LIMIT * (1024 * 1024)))) {
      // The limit is 20 × 1048576 = 20971520 bytes. The check applies only when there is an
      // attachment.
      ErrorMessage = TXT_MAX_FILE_SIZE_MB_MUST_BE_GREATER_THE_0_AND_LESS_THAN + String.valueOf(MAX_FILE_SIZE_LIMIT);
    }

    // Split Attachment
    int NbSend = 1;
    Vector<String> FilesToSend = new Vector<String>();
    // A separator is added unless the path already ends with one; on Windows a trailing '/' also
    // counts. Then SendMail and the current time in milliseconds are added, so "/tmp" becomes
    // "/tmp/SendMail/<millis>/".
    String TempFolder = System.getProperty("java.io.tmpdir");
    if (!TempFolder.endsWith(File.separatorChar + "")) {
      if (!IsWindows || !TempFolder.endsWith("/")) TempFolder += File.separatorChar;
    }
    TempFolder += TEMP_FOLDER + File.separatorChar + new Date().getTime() + File.separatorChar;

    // Without an attachment NbSend stays 1, so one plain mail is sent. If SplitFile fails, no mail
    // is sent, but any chunk paths it already listed are still cleaned up below.
    if ((FilePath.length() > 0) && (ErrorMessage.length() == 0)) {
      if (SplitFile(FilePath, SplitSize, TempFolder, FilesToSend, SplitFileName)) { NbSend = FilesToSend.size(); }
      else { ErrorMessage = TXT_CANNOT_SEND + FilePath; }
    }

    // Send each attachment
    for (int NumSend = 0; (NumSend < NbSend) && (ErrorMessage.length() == 0); NumSend++) {
      // These are the JVM-wide system properties. The host, port and "mail.smtp.auth" set here
      // stay set after Send returns. A new Session is built for every mail.
      Properties props = System.getProperties();
      props.put("mail.smtp.host", SmtpServer);
      props.put("mail.smtp.port", SmtpPort);
      Authenticator Auth = null;
      
      // Use the Login Password Authentication if Login and Password are defined 
      if ((Login != null) && (Password != null)) {
        // Authentication is used only when both Login and Password are non-null.
        Auth = new SMTPAuthenticator(Login, Password);
        props.put("mail.smtp.auth", "true");
      }
      
      // New Mail Session
      Session session = Session.getInstance(props, Auth);
      try {
        // Create the mail message
        MimeMessage Msg = new MimeMessage(session);
        // Sender
        Msg.setFrom(new InternetAddress(From));
        // Recipient
        InternetAddress[] Address = { new InternetAddress(To) };
        // There is a single recipient. A malformed address throws a MessagingException, which ends
        // the loop through ErrorMessage.
        Msg.setRecipients(Message.RecipientType.TO, Address);
        // Subject
        Msg.setSubject((FilePath.length() > 0 ? AddSplitData(Subject, SplitSubject, Subject, Text, FilePath, NumSend, NbSend) : Subject));
        // Text
        String TextToSend = (FilePath.length() > 0 ? AddSplitData(Text, SplitText, Subject, Text, FilePath, NumSend, NbSend) : Text);
        // Create the message part
        MimeBodyPart Mbp1 = new MimeBodyPart();
        // A plain body uses setText. An HTML body is declared as UTF-8 HTML.
        if (IsHtmlText == false) { Mbp1.setText(TextToSend); } // Fill the mail with the text content.
        else { Mbp1.setContent(TextToSend, "text/html; charset=UTF-8"); } // Fill the mail with the Html content.
        Multipart Mp = new MimeMultipart();
        Mp.addBodyPart(Mbp1); // Text block

        // Mail number NumSend carries chunk number NumSend. The list is empty when there is no
        // attachment, so no second part is added.
        if (FilesToSend.size() > NumSend) {
          // Attached block
          MimeBodyPart Mbp2 = new MimeBodyPart();
          FileDataSource fds = new FileDataSource(FilesToSend.elementAt(NumSend));
          Mbp2.setDataHandler(new DataHandler(fds));
          // The attached file name is the temp chunk's name, which SplitFile built from
          // SplitFileName. When the original file is sent whole, it is that file's own name.
          Mbp2.setFileName(fds.getName());
          Mp.addBodyPart(Mbp2);
        }
        Msg.setContent(Mp);
  
        // Send
        Msg.setSentDate(new Date());
        // Transport.send connects using the host, port and authenticator of the message's session.
        Transport.send(Msg);
        // A progress line is printed for each part only when the attachment went out in several
        // mails.
        if (NbSend > 1) { System.out.println(TXT_SEND_MAIL + FilePath + TXT_PART + (NumSend + 1) + "/" + NbSend + TXT_SENT); }
      }
      catch (MessagingException e) {
        // Recording the error also ends the loop, because the loop condition requires an empty
        // ErrorMessage.
        ErrorMessage = e.toString();
      }
    }
    
    // Delete temporary files (Some used if there is an attachment)
    if ((FilesToSend.size() > 1) || ((FilesToSend.size() == 1) && (!FilesToSend.elementAt(0).equalsIgnoreCase(FilePath)))) {
      // Nothing is deleted when the only entry is the original attachment path. In every other
      // case all entries are temp chunks, and they are removed even after a failure.
      for (int NumFile = 0; NumFile < FilesToSend.size(); NumFile++) {
        try { new File(FilesToSend.elementAt(NumFile)).delete(); }
        catch (Exception e) { System.out.println(e); }
      }
      // The trailing separator is removed first. Deleting a directory succeeds only when it is
      // empty, and the parent SendMail folder is left in place.
      try { if (TempFolder.length() > 1) new File(TempFolder.substring(0, TempFolder.length() - 1)).delete(); }
      catch (Exception e) { System.out.println(e); }
    }
    return ErrorMessage;
  }
  
  /**
   * Gives JavaMail the stored login and password whenever the session asks for credentials.
   */
  private class SMTPAuthenticator extends javax.mail.Authenticator {
    String mLogin = "";
    String mPassword = "";
    
    SMTPAuthenticator(String Login, String Password) {
      mLogin = Login;
      mPassword = Password; 
    }

    @Override
    public PasswordAuthentication getPasswordAuthentication() {
      return new PasswordAuthentication(mLogin, mPassword);
    }
  }
  
  /**
   * Fills SplitFiles with the paths to attach, one per mail. It returns false when the file is
   * missing or any I/O step fails.
   */
  protected boolean SplitFile(String FilePath, int SplitSize, String TempFolder, Vector<String> SplitFiles, String SplitFileName) {
    boolean Done = true;
    if (!new File(FilePath).exists()) { return false; }
    long FileSize = 0; 
    try { FileSize = new File(FilePath).length(); }
    catch (Exception e) { return false; }
    String FileName = GetFileName(FilePath);
    // NbSplits is a ceiling division. A 25 MB file with 10 MB chunks gives 2 + 1 = 3, and an empty
    // file still counts as 1.
    long NbSplits = Math.max(1, (FileSize / SplitSize) + ((FileSize % SplitSize != 0) ? 1 : 0));

    // For 1 attached file without renaming, the original file is sent
    if ((NbSplits == 1) && (FileName.equals(AddSplitData(FileName, SplitFileName, "", "", FilePath, 0, 1)))) {
      // When there is one chunk and the pattern leaves the name unchanged, the original file is
      // attached directly and nothing is copied. This happens, for example, with a "1:" pattern
      // and a single part.
      SplitFiles.add(FilePath);
    }
    else {
      FileInputStream fis = null;
      try {
        if (!new File(TempFolder).exists()) new File(TempFolder).mkdirs();
        fis  = new FileInputStream(FilePath);
        // Each chunk is held whole in memory, up to SplitSize bytes, before it is written.
        byte[] buffer = new byte[SplitSize];
        int NumFile = 0;
        while (true) {
          // The number of chunk files follows the reads until end of stream, not NbSplits.
          int NbRead = fis.read(buffer, 0, SplitSize);
          if (NbRead == -1) { break; }
          // This name is the fallback when AddSplitData leaves the pattern unapplied, for example
          // "data.zip_0_3".
          String SplitFileNameDefault = FileName + "_" + NumFile + "_" + NbSplits;
          String SplitFilePath = TempFolder + AddSplitData(SplitFileNameDefault, SplitFileName, "", "", FilePath, NumFile, NbSplits);
          // The path is listed before the chunk is written, so a chunk that fails partway is still
          // deleted later by Send.
          SplitFiles.add(SplitFilePath);
          FileOutputStream fos = new FileOutputStream(SplitFilePath);
          try {
            fos.write(buffer, 0, NbRead);
            fos.flush();
          }
          finally { fos.close(); }
          NumFile++;
        }
      }
      catch (Exception e) {
        // Any exception fails the whole split. Chunks written so far stay in SplitFiles, so Send
        // can delete them.
        Done = false;
      }
      if (fis != null) { try { fis.close(); } catch (Exception e) { } }
    }
    return Done;
  }

  /**
   * Cuts the path after each separator in turn, which leaves the part after the last one. On
   * Windows '/' is handled first, so "C:\dir/a.zip" becomes "a.zip".
   */
  protected static String GetFileName(String FilePath) {
    String FileName = FilePath;
    try { 
      if (IsWindows == true) {
        int Index = 0;
        while ((Index = FileName.indexOf("/")) >= 0) { FileName = FileName.substring(Index + 1); }
      }
      int Index = 0;
      while ((Index = FileName.indexOf(File.separatorChar)) >= 0) { FileName = FileName.substring(Index + 1); }
      return FileName;
    }
    catch (Exception e) { FileName = ""; }
    return FileName;    
  }

  /**
   * The extension starts at the first dot: "a.tar.gz" gives "tar.gz". A name ending in a dot, or
   * with no dot, gives "".
   */
  protected static String GetFileExtension(String FilePath) {
    String Extension = "";
    String FileName = GetFileName(FilePath);
    int Index = FileName.indexOf(".");
    if ((Index >= 0) && (Index < FileName.length() - 1)) { Extension = FileName.substring(Index + 1); }
    return Extension;
  }
  
  /**
   * The pattern is applied only when it starts with "2" and has more than one character, or starts
   * with "1" and NbSend is more than 1. Otherwise Default is returned unchanged. The prefix and an
   * optional colon are removed, but a lone ':' stays as the pattern.
   */
  protected String AddSplitData(String Default, String Pattern, String Subject, String Text, String FilePath, int NumSend, long NbSend) {
    String Result = Default;
    if (!( Pattern.startsWith(PATTERN_NO_MODIFICATION) || (Pattern.startsWith(PATTERN_MODIFICATION_SPLIT_ONLY) && NbSend == 1) || (!Pattern.startsWith(PATTERN_MODIFICATION_SPLIT_ONLY) && !( Pattern.startsWith(PATTERN_MODIFICATION_ALWAYS) && (Pattern.length() > 1) ))) ) { 
      Pattern = Pattern.substring(1);
      if ((Pattern.startsWith(":")) && (Pattern.length() > 1)) { Pattern = Pattern.substring(1); }
      Pattern = Pattern.replace("\\n", "\n");
      // Each field reads a new calendar, so the values come from separate instants. Month, day,
      // hour, minute and second are zero-padded to two digits, so March gives "03".
      String A = "" + GregorianCalendar.getInstance().get(Calendar.YEAR);
      String B = "" + (GregorianCalendar.getInstance().get(Calendar.MONTH) + 1);
      if (B.length() < 2) { B = "0" + B; }
      String C = "" + GregorianCalendar.getInstance().get(Calendar.DATE);
      if (C.length() < 2) { C = "0" + C; }
      String E = GetFileExtension(FilePath);
      String D = ""; // E.g.: pdf -> pd
      if (E.length() > 0) { D = E.substring(0, E.length() - 1); }
      String F = GetFileName(FilePath);
      // The extension and its dot are removed. Because the extension starts at the first dot,
      // "a.tar.gz" gives %f "a".
      if (E.length() > 0) { F = F.substring(0, F.length() - E.length() - 1); } // Without extension
      String I = "" + NumSend;
      String J = "" + (NumSend + 1);
      String M = "" + (NbSend - 1);
      String N = "" + NbSend;
      String S = Subject;
      String T = Text;
      String U = "" + GregorianCalendar.getInstance().get(Calendar.HOUR_OF_DAY);
      if (U.length() < 2) { U = "0" + U; }
      String V = "" + GregorianCalendar.getInstance().get(Calendar.MINUTE);
      if (V.length() < 2) { V = "0" + V; }
      String W = "" + GregorianCalendar.getInstance().get(Calendar.SECOND);
      if (W.length() < 2) { W = "0" + W; }

      // Replacements run in this order on the growing string. A value inserted earlier is scanned
      // by the later codes. For example, a subject containing "%t" inserted by %s is then replaced
      // by the text.
      Pattern = Pattern.replace("%a", A);
      Pattern = Pattern.replace("%b", B);
      Pattern = Pattern.replace("%c", C);
      Pattern = Pattern.replace("%d", D);
      Pattern = Pattern.replace("%e", E);
      Pattern = Pattern.replace("%f", F);
      Pattern = Pattern.replace("%i", I);
      Pattern = Pattern.replace("%j", J);
      Pattern = Pattern.replace("%m", M);
      Pattern = Pattern.replace("%n", N);
      Pattern = Pattern.replace("%s", S);
      Pattern = Pattern.replace("%t", T);
      Pattern = Pattern.replace("%u", U);
      Pattern = Pattern.replace("%v", V);
      Pattern = Pattern.replace("%w", W);
      Result = Pattern;
    }
    return Result;
  }

  /**
   * Returns null when the file cannot be opened, when reading fails, or when the single read
   * returns fewer bytes than the file length. main uses the null to treat Text as literal text.
   */
  public static byte[] ReadByteFile(String FileName) {
    byte[] TamponReponse;
    InputStream InStream;
    try {
      try {InStream = new FileInputStream(FileName); } catch(Exception e){ 
        return null; }
      int FileSize = (int)(new File(FileName)).length();
      TamponReponse = new byte[FileSize];
      int NbBytesRecus = InStream.read(TamponReponse);
      InStream.close();
      if (NbBytesRecus != FileSize) { return null; }
      return TamponReponse;
    }
    catch (Exception e) {
      return null;
    }
  }
  
  /**
   * Sort key of a file name: each number in it is padded with zeros to 20 digits, so that "_2_"
   * comes before "_10_".
   */
  protected static String SortKey(String FileName) {
    Matcher Numbers = Pattern.compile("\\d+").matcher(FileName);
    StringBuffer Key = new StringBuffer();
    // Each digit run becomes 20 characters, left-filled with zeros, so the text comparison matches
    // numeric order. Runs longer than 20 digits are left as they are.
    while (Numbers.find()) { Numbers.appendReplacement(Key, String.format("%20s", Numbers.group()).replace(' ', '0')); }
    Numbers.appendTail(Key);
    return Key.toString();
  }

  /**
   * Appends every file in the folder, in name order with numbers compared by value, to FilePath
   * and returns true on error.
   */
  public static boolean ConcatenateFiles(String FilesPath, String FilePath) {
    boolean Error = false;
    // Trailing separators are stripped here, so exactly one is added before each child name below.
    while (FilesPath.endsWith(File.separatorChar + "")) { FilesPath = FilesPath.substring(0, FilesPath.length() - 1); }
    while ((IsWindows == true) && (FilesPath.endsWith("/"))) { FilesPath = FilesPath.substring(0, FilesPath.length() - 1); }
    Vector<String> SplitFiles = new Vector<String>();
    File Directory = new File(FilesPath);
    // list returns null when the path is not a readable directory. Nothing is then appended, but
    // the output file is still opened and created.
    String[] children = Directory.list();
    if (children != null) {
      for (int NumFile = 0; NumFile < children.length; NumFile++) {
        if (!(children[NumFile].equals(".") || children[NumFile].equals(".."))) {
          SplitFiles.add(children[NumFile]);
        }
      }
    }
    // With Send's default chunk names, "data.zip_2_12" now sorts before "data.zip_10_12".
    Collections.sort(SplitFiles, (First, Second) -> SortKey(First).compareTo(SortKey(Second)));
    OutputStream out = null;
    try {
      // Append mode keeps the existing content of FilePath, so joining into the same file twice
      // repeats the data.
      out = new FileOutputStream(FilePath, true); // true: append
    }
    catch (Exception e) { Error = true; }
    FileInputStream in = null; 
    FilesPath += File.separatorChar;
    // The loop stops at the first failed file. The return value then reports an error, and the
    // output keeps the files already appended.
    for (int NumSplitFile = 0; (NumSplitFile < SplitFiles.size()) && (Error == false); NumSplitFile++) {
      String CurrentSplitFile = FilesPath + SplitFiles.elementAt(NumSplitFile);
      try {
        in = new FileInputStream(CurrentSplitFile);
        // At least 1 byte so that reading an empty file reaches the end of stream
        byte[] Buffer = new byte[Math.max(1, (int)(new File(CurrentSplitFile)).length())];
        while (true) {
          int Read = in.read(Buffer);
          if (Read == -1) { break; }
          if (Read > 0) { out.write(Buffer, 0, Read);  }
        }
        in.close();
      }
      catch (Exception e) { Error = true; }
    }
    if (out != null) { try { out.close(); } catch (Exception e) { } }
    // Closes the input stream left open when reading it failed.
    if (in != null) { try { in.close(); } catch (Exception e) { } }
    return Error;
  }
}
