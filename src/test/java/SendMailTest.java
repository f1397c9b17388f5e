/*
 * Tests the SendMail mailer against an in-process GreenMail SMTP server and checks what arrives by
 * reading each message's multipart structure. Tests either call SendMail.main through Main with a
 * fixed sender, recipient and subject, or call Send directly to get its result string, or start a
 * child JVM through Run to see exit codes and console output. SetUp captures System.out into mOut
 * and points java.io.tmpdir at the temporary folder, and TearDown restores both. Assertions on
 * mOut and on leftover split files rely on that setup having run first.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.ServerSetup;

public class SendMailTest {
  /**
   * With dynamicPort the server may not bind 3025, so tests always read the real port from
   * getSmtp().getPort().
   */
  @Rule public final GreenMailRule mMail = new GreenMailRule(new ServerSetup(3025, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
  @Rule public final TemporaryFolder mTemp = new TemporaryFolder();
  private final ByteArrayOutputStream mOut = new ByteArrayOutputStream();
  /**
   * Both originals are captured when the test instance is built, before SetUp changes them, so
   * TearDown can put them back.
   */
  private final PrintStream mStdOut = System.out;
  private final String mTempDir = System.getProperty("java.io.tmpdir");
  private String mServer;

  @Before
  public void SetUp() {
    // Clears any mail.smtp.auth property left in this JVM so it cannot affect a test that sends
    // without credentials.
    System.getProperties().remove("mail.smtp.auth");
    // Temporary split files that SendMail writes land under mTemp, which SplitAttachment checks is
    // empty afterwards.
    System.setProperty("java.io.tmpdir", mTemp.getRoot().getPath());
    System.setOut(new PrintStream(mOut, true));
    mServer = "localhost:" + mMail.getSmtp().getPort();
  }

  @After
  public void TearDown() {
    System.setOut(mStdOut);
    System.setProperty("java.io.tmpdir", mTempDir);
  }

  /**
   * Prepends sender, recipient and subject, so Main("Text", mServer) passes five arguments: from,
   * to, subject, text, server.
   */
  private void Main(String... Args) {
    String[] Head = { "me@s.com", "joe@localhost", "Subject" };
    String[] All = Arrays.copyOf(Head, 3 + Args.length);
    System.arraycopy(Args, 0, All, 3, Args.length);
    SendMail.main(All);
  }

  /**
   * Returns SendMail's result string, which the tests compare with expected error messages or
   * search for an exception name.
   */
  private String Send(String FilePath, int SplitSize, String Login, String Password) {
    return new SendMail().Send("me@s.com", "joe@localhost", "Subject", "Text", false, "localhost", mMail.getSmtp().getPort(), Login, Password, FilePath, SplitSize, "1:%s %j/%n", "1:%t\\nPart %j/%n", "1:%f.%e_%j_%n");
  }

  private static BodyPart Part(MimeMessage Msg, int Index) throws Exception {
    return ((Multipart) Msg.getContent()).getBodyPart(Index);
  }

  private static String Text(MimeMessage Msg) throws Exception {
    // SMTP transfer turns line breaks into CRLF, so they are folded back to LF before comparing
    // with the text that was sent.
    return ((String) Part(Msg, 0).getContent()).replace("\r\n", "\n");
  }

  private static byte[] Bytes(InputStream In) throws Exception {
    ByteArrayOutputStream Out = new ByteArrayOutputStream();
    byte[] Buffer = new byte[65536];
    for (int Read; (Read = In.read(Buffer)) != -1; ) { Out.write(Buffer, 0, Read); }
    return Out.toByteArray();
  }

  private File NewFile(String Name, byte[] Content) throws Exception {
    // Each file gets a fresh subfolder, so tests can reuse names such as File.ext without
    // overwriting each other.
    File Result = new File(mTemp.newFolder(), Name);
    Files.write(Result.toPath(), Content);
    return Result;
  }

  private static byte[] Sized(int Size) {
    byte[] Result = new byte[Size];
    // Num * 31 alone repeats every 256 bytes, and adding Num / 997 breaks that cycle, so parts
    // joined in the wrong order fail assertArrayEquals.
    for (int Num = 0; Num < Size; Num++) { Result[Num] = (byte) (Num * 31 + Num / 997); }
    return Result;
  }

  private static String Run(int ExpectedCode, String... Args) throws Exception {
    String[] Command = new String[3 + Args.length];
    // Uses the same java binary and class path as the test run, so the child can load SendMail.
    Command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    Command[1] = "-cp";
    Command[2] = System.getProperty("java.class.path");
    System.arraycopy(Args, 0, Command, 3, Args.length);
    // Stderr is merged into stdout, and the whole output is read before waitFor so the child
    // cannot block on a full pipe.
    Process Child = new ProcessBuilder(Command).redirectErrorStream(true).start();
    String Output = new String(Bytes(Child.getInputStream()), StandardCharsets.UTF_8);
    assertEquals(Output, ExpectedCode, Child.waitFor());
    return Output;
  }

  @Test
  public void UsageAndExitCodes() throws Exception {
    String Usage = Run(1, "SendMail");
    assertTrue(Usage.startsWith("SendMail usage: "));
    assertTrue(Usage.contains("SendMail examples:"));
    File Attachment = NewFile("File.ext", Sized(10));
    // A split size of 21 MB is above the limit, so the process exits with code 1 and nothing is
    // delivered.
    String Failed = Run(1, "SendMail", "me@s.com", "joe@localhost", "Subject", "Text", mServer, Attachment.getPath(), "21");
    assertTrue(Failed, Failed.contains("SendMail Failed: MaxFileSize (MB) must be greater the 0 and less than 20"));
    assertEquals(0, mMail.getReceivedMessages().length);
  }

  @Test
  public void PlainTextInline() throws Exception {
    // The "\\n" passes a literal backslash-n, which SendMail turns into a real line break, as the
    // assertion below shows.
    Main("Line 1\\nLine 2", mServer);
    MimeMessage Msg = mMail.getReceivedMessages()[0];
    assertEquals("me@s.com", Msg.getFrom()[0].toString());
    assertEquals("joe@localhost", Msg.getAllRecipients()[0].toString());
    assertEquals("Subject", Msg.getSubject());
    assertTrue(Part(Msg, 0).isMimeType("text/plain"));
    assertEquals("Line 1\nLine 2", Text(Msg));
    assertTrue(mOut.toString().contains("SendMail succeeded"));
  }

  @Test
  public void HtmlInline() throws Exception {
    Main("<html>café</html>", mServer);
    MimeMessage Msg = mMail.getReceivedMessages()[0];
    assertTrue(Part(Msg, 0).isMimeType("text/html"));
    assertEquals("<html>café</html>", Text(Msg));
  }

  @Test
  public void TextFromFile() throws Exception {
    // A file path as the text argument sends the file's contents, and the .txt or .html extension
    // sets the MIME type.
    Main(NewFile("mail.txt", "Grüße\nà bientôt".getBytes(StandardCharsets.UTF_8)).getPath(), mServer);
    Main(NewFile("mail.html", "<p>x</p>".getBytes(StandardCharsets.UTF_8)).getPath(), mServer);
    MimeMessage[] Msgs = mMail.getReceivedMessages();
    assertTrue(Part(Msgs[0], 0).isMimeType("text/plain"));
    assertEquals("Grüße\nà bientôt", Text(Msgs[0]));
    assertTrue(Part(Msgs[1], 0).isMimeType("text/html"));
    assertEquals("<p>x</p>", Text(Msgs[1]));
  }

  @Test
  public void ServerArgument() throws Exception {
    mMail.setUser("joe@localhost", "joe", "secret");
    // Credentials go in front of the server as user:password@host:port.
    Main("Text", "joe:secret@" + mServer);
    assertEquals(1, mMail.getReceivedMessages().length);
    // A wrong password makes Send return text containing AuthenticationFailedException, and the
    // message count stays at 1.
    assertTrue(Send("", 0, "joe", "wrong").contains("AuthenticationFailedException"));
    assertEquals(1, mMail.getReceivedMessages().length);
  }

  @Test
  public void OneAttachment() throws Exception {
    byte[] Content = Sized(5000);
    Main("Text", mServer, NewFile("File.ext", Content).getPath());
    MimeMessage[] Msgs = mMail.getReceivedMessages();
    assertEquals(1, Msgs.length);
    assertEquals("Subject", Msgs[0].getSubject());
    assertEquals("Text", Text(Msgs[0]));
    assertEquals("File.ext", Part(Msgs[0], 1).getFileName());
    assertArrayEquals(Content, Bytes(Part(Msgs[0], 1).getInputStream()));
  }

  @Test
  public void SplitAttachment() throws Exception {
    // 2500 KiB split at 1 MB gives three parts: 1024, 1024 and 452 KiB, hence n = 3.
    byte[] Content = Sized(2500 * 1024);
    String FilePath = NewFile("File.ext", Content).getPath();
    Main("Text", mServer, FilePath, "1");
    // With custom patterns the results below show that %j counts parts from 1 and %i counts from
    // 0, so "1:%i.%e" gives 0.ext, 1.ext, 2.ext.
    Main("Text", mServer, FilePath, "1", "2:%s (%j/%n)", "2:%t\\nMail ID: %j", "1:%i.%e");
    MimeMessage[] Msgs = mMail.getReceivedMessages();
    assertEquals(6, Msgs.length);
    ByteArrayOutputStream Joined = new ByteArrayOutputStream();
    for (int NumMail = 1; NumMail <= 3; NumMail++) {
      assertEquals("Subject " + NumMail + "/3", Msgs[NumMail - 1].getSubject());
      assertEquals("Text\nPart " + NumMail + "/3", Text(Msgs[NumMail - 1]));
      assertEquals("File.ext_" + NumMail + "_3", Part(Msgs[NumMail - 1], 1).getFileName());
      Joined.write(Bytes(Part(Msgs[NumMail - 1], 1).getInputStream()));
      // Messages 3 to 5 come from the second run, so index NumMail + 2 pairs each one with the
      // same part of the first run.
      assertEquals("Subject (" + NumMail + "/3)", Msgs[NumMail + 2].getSubject());
      assertEquals("Text\nMail ID: " + NumMail, Text(Msgs[NumMail + 2]));
      assertEquals((NumMail - 1) + ".ext", Part(Msgs[NumMail + 2], 1).getFileName());
    }
    assertArrayEquals(Content, Joined.toByteArray());
    // After sending, no split files remain in the SendMail folder under the temporary directory.
    assertEquals(0, new File(mTemp.getRoot(), "SendMail").list().length);
  }

  @Test
  public void PatternRules() throws Exception {
    SendMail Mail = new SendMail();
    // A 0 prefix keeps the default even with three parts, and a 1 prefix keeps it when there is
    // only one part.
    assertEquals("Default", Mail.AddSplitData("Default", "0:%s", "S", "T", "F.ext", 0, 3));
    assertEquals("Default", Mail.AddSplitData("Default", "1:%s", "S", "T", "F.ext", 0, 1));
    assertEquals("S 2/3", Mail.AddSplitData("Default", "1:%s %j/%n", "S", "T", "F.ext", 1, 3));
    // A 2 prefix applies even to a single part, and %f and %e split the base name at its first
    // dot: report and tar.gz.
    assertEquals("report|tar.gz|tar.g|0|0", Mail.AddSplitData("Default", "2:%f|%e|%d|%i|%m", "S", "T", "/x/report.tar.gz", 0, 1));
    // A pattern with no colon falls back to the default.
    assertEquals("Default", Mail.AddSplitData("Default", "2", "S", "T", "F.ext", 0, 3));

    // 1 MiB + 1 byte at split size 1 gives two parts. "9:%t" is rejected with a warning, and
    // "1:%f.%e" uses neither %i nor %j, so both fall back to the default patterns.
    Main("Text", mServer, NewFile("File.ext", Sized(1024 * 1024 + 1)).getPath(), "1", "1:%s %j/%n", "9:%t", "1:%f.%e");
    assertTrue(mOut.toString().contains("Warning: Incorrect pattern for SplitText (Use \"1:%t\\nPart %j/%n\")."));
    assertTrue(mOut.toString().contains("Warning: SplitFileName must use %i or %j in its definition"));
    MimeMessage Msg = mMail.getReceivedMessages()[0];
    assertEquals("Text\nPart 1/2", Text(Msg));
    assertEquals("File.ext_1_2", Part(Msg, 1).getFileName());
  }

  @Test
  public void SendErrors() throws Exception {
    String FilePath = NewFile("File.ext", Sized(10)).getPath();
    String MaxFileSize = "MaxFileSize (MB) must be greater the 0 and less than 20";
    // Send takes the split size in bytes, and both 0 and 20 MiB + 1 byte are rejected before
    // anything is sent.
    assertEquals(MaxFileSize, Send(FilePath, 0, null, null));
    assertEquals(MaxFileSize, Send(FilePath, 20 * 1024 * 1024 + 1, null, null));
    String Missing = new File(mTemp.getRoot(), "missing.ext").getPath();
    // A missing attachment returns "cannot send " plus the path, and no message is delivered.
    assertEquals("cannot send " + Missing, Send(Missing, 1024, null, null));
    assertEquals(0, mMail.getReceivedMessages().length);
  }

  @Test
  public void ConcatenateFiles() throws Exception {
    File Parts = mTemp.newFolder();
    // Eleven parts written in reverse mean a name-ordered join would put 10 and 11 before 2, so
    // the expected text checks numeric order.
    for (int NumPart = 11; NumPart >= 1; NumPart--) {
      Files.write(new File(Parts, "File.ext_" + NumPart + "_11").toPath(), (NumPart + ",").getBytes(StandardCharsets.UTF_8));
    }
    File Target = new File(mTemp.getRoot(), "File.ext");
    // False means the join succeeded, and a target inside a missing folder makes it return true.
    assertFalse(SendMail.ConcatenateFiles(Parts.getPath(), Target.getPath()));
    assertEquals("1,2,3,4,5,6,7,8,9,10,11,", new String(Files.readAllBytes(Target.toPath()), StandardCharsets.UTF_8));
    assertTrue(SendMail.ConcatenateFiles(Parts.getPath(), new File(mTemp.getRoot(), "missing/File.ext").getPath()));
  }
}
